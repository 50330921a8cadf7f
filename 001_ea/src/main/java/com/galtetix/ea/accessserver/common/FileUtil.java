package com.galtetix.ea.accessserver.common;

import com.galtetix.ea.accessserver.CommandLineArguments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil implements Constants {
    private static String getRootFolder() {
        String folderName;

        try {
            folderName = CommandLineArguments.getUserApplicationFolder();
            if (folderName == null || folderName.length() == 0) {
                folderName = CommandLineArguments.getUserFolder();
            }
            if (folderName == null || folderName.length() == 0) {
                folderName = System.getProperty("user.dir");
            }
        } catch (SecurityException e) {
            folderName = ".";
        }
        return folderName;
    }

    /**
     * This is the "base" data directory for all data.
     */
    public static File getWorkingDir() {
        return new File(getRootFolder());
    }

    public static boolean verifyDirectory(String directory) {
        boolean result = true;

        File dataDir = new File(directory);
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns a path to the agents data directory as a string.  If DIR_ROOT
     * exists under the working directory, a path relative to "." is returned;
     * otherwise the agents data directory is resolved against the working
     * directory.
     */
    public static String getAgentDataDir() {
        String agentsDataDir = DIR_DATA_AGENTS;

        File dmDirHere = new File(getWorkingDir(), DIR_ROOT);
        if (dmDirHere.exists()) {
            agentsDataDir = "." + File.separator + DIR_DATA_AGENTS;
        } else {
            File eaDir = getWorkingDir();
            if (eaDir != null) {
                agentsDataDir = new File(eaDir, DIR_DATA_AGENTS).getPath();
            }
        }
        return agentsDataDir;
    }


    /**
     * Returns a path to the user data directory as a string.  If DIR_ROOT
     * exists under the working directory, a path relative to "." is returned;
     * otherwise the users data directory is resolved against the working
     * directory.  The directory is created if it does not exist.
     */
    public static String getUserDataDir() {

        String userDataDir = DIR_DATA_USERS;

        File dmDirHere = new File(getWorkingDir(), DIR_ROOT);
        if (dmDirHere.exists()) {
            userDataDir = "." + File.separator + DIR_DATA_USERS;
        } else {
            File eaDir = getWorkingDir();
            if (eaDir != null) {
                userDataDir = new File(eaDir, DIR_DATA_USERS).getPath();
            }
        }

        File dataDir = new File(userDataDir);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return userDataDir;
    }


    /**
     * Takes the file specified in  <code>origin</code>  argument and copies it
     * to a file with the name specified in the <code>destination</code>
     * argument. If a file with such name exists in the destination directory,
     * it will be overwritten.
     *
     * @param origin      String name of the origin file including full path
     * @param destination String name of the destination file including full
     *                    path
     */
    public static void copy(String origin, String destination)
            throws IOException {
        FileInputStream fileIn = new FileInputStream(origin);
        FileOutputStream fileOut = new FileOutputStream(destination);

        int value;

        while ((value = fileIn.read()) != -1) {
            fileOut.write(value);
        }

        fileOut.close();
        fileIn.close();
    }


    /*
     * Creates the folder data_backup and copies all files from ./data/agents
     * and ./data/users into it.
     *
     * Prerequisites for backup are:
     * 	1. data_backup folder does not exists
     *  2. data folder exists and has sub-folder agents or users.
     *
     * @return true if backup was done, false otherwise.
     */
    public static boolean backupDataFolder() {

        File folderBackup;

        // 1. data_backup exists?
        folderBackup = new File("data_backup");
        if (folderBackup.exists()) return false;

        // 2. data does not exists? If folder does not exists, there are no files to backup.
        File folderData;
        folderData = new File("data");
        if (!folderData.exists()) return false;

        // 3. agents and users subfolders does not exists??
        File folderAgents = new File("data" + File.separator + "agents");
        File folderUsers = new File("data" + File.separator + "users");
        if (!folderAgents.exists() && !folderUsers.exists()) return false;

        // Create folder data_backup.
        folderBackup.mkdir();
        if (!folderBackup.exists()) return false;

        // Create subfolders ./data_backup/agents and ./data_backup/users
        File folderAgentsBack = new File("data_backup" + File.separator + "agents");
        folderAgentsBack.mkdir();

        File folderUsersBack = new File("data_backup" + File.separator + "users");
        folderUsersBack.mkdir();

        if (!folderAgentsBack.exists() || !folderUsersBack.exists()) return false;


        try {
            // Copy all files in each folder.
            String[] agentFileNames = folderAgents.list();

            if (agentFileNames != null) {
                for (int i = 0; i < agentFileNames.length; i++) {
                    copy(folderAgents.getPath() + File.separator + agentFileNames[i], folderAgentsBack.getPath() + File.separator + agentFileNames[i]);
                }
            }

            String[] userFileNames = folderUsers.list();
            if (userFileNames != null) {
                for (int i = 0; i < userFileNames.length; i++) {
                    copy(folderUsers.getPath() + File.separator + userFileNames[i], folderUsersBack.getPath() + File.separator + userFileNames[i]);
                }
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

}
