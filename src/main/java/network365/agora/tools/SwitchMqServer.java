/*
 * Runs an interactive console tool that asks the operator to confirm, then to pick a queue server
 * version, and then runs the matching Ant target from a build file named on the command line. main
 * stores the build file path in a static field and calls initSwitchProcess before switchMQ.
 * initSwitchProcess fills the shared Project with user properties and sets the static target name,
 * and switchMQ then parses the build file and runs that target. All prompts read through one
 * shared reader in getString, which ends the process on a read error or end of input.
 */
package network365.agora.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class SwitchMqServer { 

    /**
     * Replaced by main with args[0] before switchMQ reads it; a relative path resolves against the
     * working directory.
     */
    private static String BUILD_FILE_PATH = "build.xml"; 

    /**
     * Stays empty until initSwitchProcess sets it to a fixed prefix plus the chosen version, so
     * switchMQ must run after it.
     */
    private static String TARGET = "";

    private static final String PROMPT_SIGN = ": ";

    /**
     * Shared by initSwitchProcess, which initialises it and sets user properties, and switchMQ,
     * which loads the build file into it and runs the target.
     */
    final Project project = new Project();

    /**
     * One reader serves every prompt, so a line buffered by an earlier read is not lost to a later
     * one.
     */
    private static BufferedReader  systemInReader = new BufferedReader(new InputStreamReader(System.in));

    /**
     * initSwitchProcess replaces this with the typed version before the properties, target name or
     * success message use it.
     */
    private String mqVersion = "5.1";

//----------------------------------------------------
// Do the actual switching of the mq version using ANT.
//----------------------------------------------------

    private void switchMQ(){

        File buildFile = new File(BUILD_FILE_PATH);
        // User properties set in initSwitchProcess were set before the build file is parsed, and
        // Ant user properties take precedence over property definitions in the build file.
        ProjectHelper.configureProject(project, buildFile);
       
        try{
            // A failing target raises BuildException, which is caught below: the error and stack
            // trace are printed, and main still returns normally.
            project.executeTarget(TARGET);
            System.out.println();
            System.out.println(new StringBuffer().append(" Successfully switched SwiftMQ version to ").append(mqVersion).append(".").toString());
                
        }catch (BuildException e) {
            System.out.println(" Error in swiching SwiftMQ verison.");
            System.out.println();
            e.printStackTrace();
        }
    }


    public static void main(String args[]){
        if ( args.length < 1 ) {
            System.out.println(" Missing Parameters \n  USEAGE: SwitchMqServer buildFileWIthPath ");
            System.exit(-1);
        } else {
            SwitchMqServer switchmq = new SwitchMqServer();        
            // Set after construction but before initSwitchProcess and switchMQ, which are the
            // methods that read it.
            BUILD_FILE_PATH = args[0];
            switchmq.initSwitchProcess();
            switchmq.switchMQ();        
        }
    }

    //----------------------------------------------------
    // Initilize preliminary data such as mq version etc.
    //----------------------------------------------------

    private void initSwitchProcess(){
        System.out.println("\n \n ");        
        System.out.println(" Mobile Delivery Platform(MDP) - Queue Server (SwiftMQ) Version Switching Utility");
        System.out.println(" ---------------------------------------------------------------------------------");
        System.out.println();
        System.out.println(" Please make sure that the queue servers required are installed.");
        System.out.println(" This can be done using CreateMQ utility.");
        System.out.println();
        System.out.println(" Also ensure that the MDP server is stopped and there are no messages");
        System.out.println(" queued in the queue servers currently being used.");
        System.out.println();
        
        boolean retry=true;
        
        // Repeats until the answer is Y or N in either case, and any other answer prompts again
        // with no message. N exits with status 0 before the project is touched.
        while(retry){
            String inputVal=getString(" Do you want to switch queue server version (Y/N) ");
            if(inputVal.toUpperCase().equals("Y")){
                retry=false;
                break;
            }else if(inputVal.toUpperCase().equals("N")){
                retry=false;
                System.exit(0);
            }
        }
                
        retry=true;
        System.out.println("\n");
        while(retry){
            String inputVal=getString(" Please enter the version of SwiftMQ being switched to (2.1/5.0) ");
            // Only the exact strings 2.1 and 5.0 pass. Upper-casing leaves digits unchanged, and
            // the trim runs only after the match, so " 5.0" is rejected as invalid.
            if(inputVal.toUpperCase().equals("2.1")){
                retry=false;
                mqVersion=inputVal.toUpperCase().trim();
                break;
            }else if(inputVal.toUpperCase().equals("5.0")){
                retry=false;
                mqVersion=inputVal.toUpperCase().trim();
                break;
            }else{
                System.out.println(" Invalid response \n");
            }
        }
        
        
        // The project is initialised here, before any user property is set on it.
        project.init();
        
        // Only version 5.0 asks for an install folder. A path is accepted when it is a directory
        // that has an entry named jars directly inside it.
        if(mqVersion.equals("5.0")){
            retry=true;
            System.out.println("\n");
            String pathStr="";
            while(retry){
                String inputVal=getString(" Please enter the path to SwiftMQ-5.0 folder");
                File path = new File(inputVal);
                if(path.isDirectory() && isContainsFolder(path.listFiles(),"jars")){
                    retry=false;
                    pathStr=inputVal;
                    break;
                }else{
                    System.out.println(" Invalid directory \n");
                }
            }
            
            project.setUserProperty("swiftmq_path",pathStr);
        }
        project.setUserProperty("swiftmq_ver",mqVersion);
        // For example, choosing 2.1 makes the target the fixed prefix followed by 2.1.
        TARGET =new StringBuffer().append("swiftmq").append(mqVersion).toString();
               
    }
    
    /**
     * Linear scan with an exact, case-sensitive name match; returns false for an empty array.
     */
    private boolean isContainsFolder(File[] filelist,String folder){
        for(int k=0;k<filelist.length;k++){
            if(filelist[k].getName().equals(folder)){
                return true;
            }
        }
        return false;
    }


    

    /* 
    * Get a string   response from the user. 
    */
    public static String getString(String prompt) {
        BufferedReader  br = systemInReader;
        System.out.print(prompt);
        System.out.print(PROMPT_SIGN);
        String result = new String();

        try {
            // Returns the line without its terminator; an empty line gives an empty string, which
            // the callers treat as an invalid answer.
            result = br.readLine();
        } catch (IOException    e) {
            fatalException(prompt, e);
        }

        // A null result means end of input; fatalEosError exits, so callers never receive null.
        if  (result == null) {
            fatalEosError(prompt);
        }
        return result;
    }

    /**
     * Prints which prompt failed and exits with status -1.
     */
    private static void fatalException(String description, Exception e) {
        System.out.println();
        System.out.println(new StringBuffer(128).append("Error: Unexpected exception while reading response for [").append(description).append("]").toString());
        System.out.println(new StringBuffer(128).append("Exception: ").append(e.toString()).toString());
        System.exit(-1);
    }

    private static void fatalEosError(String description) {
        System.out.println();
        System.out.println(new StringBuffer(128).append("Error: Unexpected end of input stream while reading response for [").append(description).append("]").toString());
        System.exit(-1);
    }

}
