/*
 * Parses one SMTP command line into a command id, an argument or argument array, a result code and
 * a help key, which the caller reads back through the getters after calling parse. A static table,
 * built once when the class loads, maps upper-case verbs to CommandInfo entries. Each entry holds
 * the id, the sub-command rule, whether an argument is required, and the help key. Each parse
 * resets only arg, resultCode and commandString. command, helpInfo and argArray keep their earlier
 * values unless the new line sets them, so they are current only when getResultCode and the verb
 * say so.
 */
package network365.agora.connector.smtp;

import java.util.Hashtable;
import java.util.StringTokenizer;

class SMTPCommandParser {
    static final int RESULT_OK = 0;
    static final int RESULT_SYNTAX_ERROR = 1;
    static final int RESULT_UNSUPPORTED = 2;
    
    static final int CMD_NOT_IMPLEMENTED = 0;
    
    static final int CMD_DATA = 1;
    static final int CMD_HELO = 2;
    static final int CMD_HELP = 3;
    static final int CMD_MAIL = 4;
    static final int CMD_NOOP = 5;
    static final int CMD_QUIT = 6;
    static final int CMD_RCPT = 7;
    static final int CMD_RSET = 8;
    static final int CMD_SEND = 9;
    static final int CMD_SAML = 10;
    static final int CMD_SOML = 11;
    static final int CMD_VRFY = 12;
    static final int CMD_EXPN = 13;
    static final int CMD_TURN = 14;
    static final int CMD_EHLO = 15;
    static final int CMD_AUTH = 16;
    
    /**
     * A null subCommand makes the first token after the verb the argument, and "*" puts all
     * remaining tokens into argArray. Any other value must match the first token, with the
     * argument taken from the second.
     */
    private static class CommandInfo {
        int commandId;
        String subCommand;
        boolean requiresArg;
        String help;
        
        CommandInfo(int commandId, String subCommand, boolean requiresArg, String help) {
            this.commandId = commandId;
            this.subCommand = subCommand;
            this.requiresArg = requiresArg;
            this.help = help;
        }
    }
    
    /**
     * Filled only in the static block and afterwards only read by parse.
     */
    private static Hashtable table;
    
    static {
        table = new Hashtable();
        table.put("AUTH", new CommandInfo(CMD_AUTH, "*", true, "help.auth"));
        table.put("DATA", new CommandInfo(CMD_DATA, null, false, "help.data"));
        table.put("HELO", new CommandInfo(CMD_HELO, null, true, "help.helo"));
        table.put("EHLO", new CommandInfo(CMD_EHLO, null, true, "help.ehlo"));
        table.put("HELP", new CommandInfo(CMD_HELP, null, false, "help.help"));
        table.put("MAIL", new CommandInfo(CMD_MAIL, "*", true, "help.mail"));
        table.put("NOOP", new CommandInfo(CMD_NOOP, null, false, "help.noop"));
        table.put("QUIT", new CommandInfo(CMD_QUIT, null, false, "help.quit"));
        table.put("RCPT", new CommandInfo(CMD_RCPT, "*", true, "help.rcpt"));
        table.put("RSET", new CommandInfo(CMD_RSET, null, false, "help.rset"));
        
        // These commands are unimplemented for now.
        String[] notImplemented = {
            "SEND", "SAML", "SOML", "VRFY", "EXPN", "TURN"
            };
        for (int i = 0; i < notImplemented.length; i++) {
            // These map to CMD_NOT_IMPLEMENTED (0) with no argument rule, so parse reports
            // RESULT_OK for them and the caller tells them apart by getCommand.
            table.put(notImplemented[i], new CommandInfo(0, null, false, ""));
        }
    }
    
    private int command;
    private String arg;
    private String[] argArray;
    private int resultCode;
    private String helpInfo;
    private String commandString;

    void parse(String line) {
        // Space and colon are both delimiters, so "MAIL FROM:<a@b>" yields MAIL, FROM and <a@b>,
        // and a colon inside an argument splits it too. An empty line gives cmd "", which no table
        // entry matches, so the result is RESULT_UNSUPPORTED.
        StringTokenizer tokenizer = new StringTokenizer(line.trim(), " :");
        int nTokens = tokenizer.countTokens();
        String cmd = (nTokens > 0) ? tokenizer.nextToken() : "";
        String arg1 = (nTokens > 1) ? tokenizer.nextToken() : "";
        String arg2 = (nTokens > 2) ? tokenizer.nextToken() : "";
        
        arg = "";
        resultCode = RESULT_OK;
        commandString = cmd.toUpperCase();
        CommandInfo info = (CommandInfo)table.get(commandString);
        if (info == null) {
            // unsupported command
            resultCode = RESULT_UNSUPPORTED;
        }
        else {
            
            // Command info found
            command = info.commandId;
            helpInfo = info.help;
            
            if (info.subCommand == null) {
                // no sub-command defined; arg considered to be argument 1
                arg = arg1;
            }
            else {
            
                // sub-command is defined; a "*" sub-command collects all
                // tokens after the command into the argument array,
                // otherwise arg is the token after the sub-command.
                
                if (info.subCommand.equals("*")) {
                    // The line is tokenized again so argArray can take every token, not just the
                    // two read above.
                    tokenizer = new StringTokenizer(line.trim(), " :");
                    nTokens = tokenizer.countTokens() - 1;
                    
                    if (nTokens < 1) {
                        resultCode = RESULT_SYNTAX_ERROR;
                    }
                    else {
                        int arrayLen = nTokens;
                        if (arrayLen < 2) {
                            // Always allocate at least two entries;
                            // entries without a token stay null.
                            arrayLen = 2;
                        }
                        // Example: "AUTH PLAIN" gives [PLAIN, null], and "RCPT TO:<a@b>
                        // NOTIFY=NEVER" gives [TO, <a@b>, NOTIFY=NEVER]. A bare "MAIL" is a syntax
                        // error and leaves argArray as it was.
                        argArray = new String[arrayLen];
                        
                        // Skip the token that represents the command.
                        tokenizer.nextToken();
                        
                        // Now store available arguments in array
                        for (int i = 0; i < arrayLen; i++) {
                            argArray[i] = (i < nTokens) ? tokenizer.nextToken() : null;
                        }
                    }
                    // Returning here skips the sub-command and requiresArg checks, so for "*"
                    // commands the only syntax rule is having at least one token after the verb,
                    // and arg stays "".
                    return;
                }
                else {
                    arg = arg2;
                }
            }
            
            if (info.subCommand != null &&
                !info.subCommand.equalsIgnoreCase(arg1)) {
                // Syntax error if the command is valid and a sub-command
                // is specified but doesn't match what the user entered.
                
                resultCode = RESULT_SYNTAX_ERROR;
            }
            else if (info.requiresArg && arg.length() == 0) {
                // arg holds a single token, so "HELO my host" passes with arg "my", while "HELO"
                // alone fails here.
                resultCode = RESULT_SYNTAX_ERROR;
            }
        }
    }
    
    int getCommand() {
        return command;
    }
    
    String getArgument() {
        return arg;
    }
    
    String[] getArguments() {
        return argArray;
    }
    
    int getResultCode() {
        return resultCode;
    }
    
    String getHelp() {
        // The fallback applies until some parse has found a verb in the table.
        return helpInfo == null ? "help.unsupported" : helpInfo;
    }
    
    String getCommandString() {
        return commandString;
    }
}
