/*
 * Builds the server URLs the app uses from one base address, which the monetal.server system
 * property can replace, and picks localized help and forum pages from the default language. Fixed
 * endpoints are static strings computed once at class load, while parameterized ones are
 * concatenated on each call.
 */
package com.telvitix.monetal.sharedViews;

import java.util.Locale;

public class ServerAPI {
    /**
     * Declaration order matters here: site must be set before server, and server before the
     * endpoint fields that append to it.
     */
    public static String
            site="tracker.example", server=System.getProperty("monetal.server", "https://"+site+"/"),
            email="support@"+site, twitter="https://twitter.com/example_author",
            forumEnglish="https://forum.xda-developers.com/android/apps-games/app-monetal-finance-tracker-t3085216",
            forumRussian="https://4pda.to/forum/index.php?showtopic=652943",
            rates=server+"monetal/rates.txt",
            uploadReport=server+"monetal/uploadReport.php",
            uploadBackup=server+"monetal/uploadBackup.php",
            enableSync=server+"monetal/enableSync.php",
            uploadSync=server+"monetal/uploadSync.php",
            renameSyncDevice=server+"monetal/renameSyncDevice.php",
            uploadInvitation=server+"monetal/uploadInvitation.php"
                    ;

    public static String donate(){
        // A non-Cyrillic language adds an _en suffix to the page name, so an English locale gives
        // server plus index_en.php#support.
        return server+"index"+(isCyrillic() ? "":"_en")+".php#support";
    }
    public static String help(){
        return server+"help"+(isCyrillic() ? "":"_en")+".php";
    }
    /**
     * Each article link reuses help(), so it follows the same language rule and only adds an
     * anchor, for example help_en.php#budget.
     */
    public static String budgetsArticle(){ return help()+"#budget"; }
    public static String travelArticle(){ return help()+"#travelMode"; }
    public static String searchArticle(){ return help()+"#search"; }
    public static String syncArticle(){ return help()+"#sync"; }
    public static String forum(){ return isCyrillic() ? forumRussian : forumEnglish; }


    /**
     * Arguments are inserted into the query string exactly as passed.
     */
    public static String getExportFile(String relativePath){
        return server+"monetal/getExportFile.php?name="+relativePath;
    }
    public static String deleteSyncFile(String fileName, String path){
        return server+"monetal/deleteSyncFile.php?file="+fileName+"&path="+path;
    }
    public static String getSyncTransactions(String path, String deviceName, int storageState){
        return server+"monetal/getSyncTransactions.php?path="+path+"&deviceName="+deviceName+"&storageState="+storageState;
    }
    public static String getSyncFolderFromCode(String code){
        return server+"monetal/getSyncFolderFromCode.php?code="+code;
    }
    public static String getSyncDevicesFromPath(String path){
        return server+"monetal/getSyncDevicesFromPath.php?path="+path;
    }

    public static boolean isCyrillic() {
        // Only the language code is compared, so any country variant of ru, uk or be counts as
        // Cyrillic.
        String language=Locale.getDefault().getLanguage();
        return language.equals("ru") || language.equals("uk") || language.equals("be");
    }


}
