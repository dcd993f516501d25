/*
 * Holds the field names recognized in the delivery-status part of a delivery status notification,
 * split into per-message and per-recipient groups. DsnParser.addField matches incoming names
 * case-insensitively against the two arrays and stores each value under the spelling given here. A
 * field whose name is not listed in an array is ignored.
 */
package network365.agora.connector.smtp;

class DsnName
{
    // Per-message names
    static final String MSG_ORIG_ENVID = "Original-Envelope-Id";
    static final String MSG_REPORTING_MTA = "Reporting-MTA";
    static final String MSG_DSN_GATEWAY = "DSN-Gateway";
    static final String MSG_RECFROM_MTA = "Received-From-MTA";
    static final String MSG_ARRIVAL_DATE = "Arrival-Date";
	
    
    // Per-recipient names
    static final String RCPT_ORIG_RCPT = "Original-Recipient";
    /**
     * Final-Recipient is the one field that makes a recipient block count, since DsnParser drops
     * blocks that lack it.
     */
    static final String RCPT_FINAL_RCPT = "Final-Recipient";
    static final String RCPT_ACTION = "Action";
    static final String RCPT_STATUS = "Status";
    static final String RCPT_REMOTE_MTA = "Remote-MTA";
    static final String RCPT_DIAGNOSTIC_CODE = "Diagnostic-Code";
    static final String RCPT_LAST_ATTEMPT_DATE = "Last-Attempt-Date";
    static final String RCPT_WILL_RETRY_DATE = "Will-Retry-Until";
    
    // List of per-message names
    static final String[] PER_MSG_USED = 
    {
        MSG_ORIG_ENVID,
        MSG_REPORTING_MTA,
        MSG_DSN_GATEWAY,
        MSG_RECFROM_MTA,
        MSG_ARRIVAL_DATE
    };
    
    // List of per-recipient names
    static final String[] PER_RCPT_USED = 
    {
        RCPT_ORIG_RCPT,
        RCPT_FINAL_RCPT,
        RCPT_ACTION,
        RCPT_STATUS,
        RCPT_REMOTE_MTA,
        RCPT_DIAGNOSTIC_CODE,
        RCPT_LAST_ATTEMPT_DATE,
        RCPT_WILL_RETRY_DATE
    };
}
