/*
 * Message filter that logs a charge against a message's first sender when that sender has an SMS
 * address. The charge details are filter settings held in synchronized fields and changed through
 * the getters and setters. onMessage copies them under the same lock, so a single charge never
 * mixes old and new values. Each path through onMessage returns 1, whether or not a charge is
 * logged.
 */
package network365.agora.messagefilter.sms.chargesender;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.server.MessageFilter;
import network365.agora.api.server.MessageFilterContext;

public final class ChargeSenderFilter implements MessageFilter {


    /**
     * onMessage
     */

    public int onMessage(Message msg, MessageFilterContext context) {
        // get the senders address details
        PropertySet from;
        try {
            PropertySet[] fromArray = msg.getPropertySetArrayReadOnly(Prop.FROM);
            // With no senders there is no one to charge, so the message passes without a charge.
            if (fromArray.length <= 0) {
                return 1;
            }
            from = fromArray[0];

            // we only charge senders with SMS addresses
            String addrType = from.getString(Prop.ADDRESS_TYPE);
            // Only the first sender's type is checked: a message whose first sender has any type
            // other than "SMS" is not charged, even if later senders are SMS.
            if (!addrType.equals("SMS")) {
                return 1;
            }

        } catch (PropertyNotFoundException e) {
            // sender cannot be charged
            return 1;
        }


        int serviceId;
        String serviceName;
        int category;
        int units;
        String info;
        // All five settings are copied in one synchronized block, so a concurrent setter cannot
        // change them between reads.
        synchronized (this) {
            serviceId = chargeServiceId;
            serviceName = chargeServiceName;
            category = chargeCategory;
            units = chargeUnits;
            info = chargeInfo;
        }

        // Zero units means no charge; any nonzero value, including a negative one, is logged.
        if (units != 0) {
            context.logCharge(serviceId, serviceName, category, units, from, info, null);
        }

        return 1;

    }   // end onMessage


    /**
     * Constructor.
     */

    public ChargeSenderFilter() {

    }   // end ChargeSenderFilter()


    //.................................................................................................

    private int chargeServiceId;
    /**
     * Empty-string defaults, which the setters keep non-null, so name and info are never null when
     * passed to logCharge.
     */
    private String chargeServiceName = "";
    private int chargeCategory;
    private int chargeUnits;
    private String chargeInfo = "";

    public synchronized Integer getServiceId() {
        return new Integer(chargeServiceId);
    }   // end getServiceId()


    public synchronized void setServiceId(Integer serviceId) {
        // A null argument throws NullPointerException when it is unboxed.
        chargeServiceId = serviceId.intValue();
    }   // end setServiceId()


    public synchronized String getServiceName() {
        return chargeServiceName;
    }   // end getServiceName()


    public synchronized void setServiceName(String name) {
        if (name == null) {
            name = "";
        }
        chargeServiceName = name;
    }   // end setServiceName()


    public synchronized Integer getCategory() {
        return new Integer(chargeCategory);
    }   // end getCategory()


    public synchronized void setCategory(Integer category) {
        chargeCategory = category.intValue();
    }   // end setCategory()


    public synchronized Integer getUnits() {
        return new Integer(chargeUnits);
    }   // end getUnits()


    public synchronized void setUnits(Integer units) {
        chargeUnits = units.intValue();
    }   // end setUnits()


    public synchronized String getInfo() {
        return chargeInfo;
    }   // end getInfo()


    public synchronized void setInfo(String info) {
        if (info == null) {
            info = "";
        }
        chargeInfo = info;
    }   // end setInfo()


}   // end class ChargeSenderFilter
