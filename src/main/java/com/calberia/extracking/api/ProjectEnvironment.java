/*
 * Holds process-wide settings in one eagerly created instance: the server base URL that the
 * environment-aware Apicall methods use, whether push tokens are sent, and the SharedPreferences
 * that postNewToken's success callback writes to. Getters and setters act on this single object,
 * so a change made anywhere applies to every later call.
 */
package com.calberia.extracking.api;

import android.content.SharedPreferences;

public class ProjectEnvironment {
    public final String devDomain = "http://192.168.1.52:51975";
    public final String prodDomain = "https://api.carrier.example:225";
    public final String testDomain = "https://api.carrier.example:83";

    private Boolean disableTokens;
    private static ProjectEnvironment projectEnvironment = new ProjectEnvironment();
    private String currentEnviroment;
    private SharedPreferences sharedPreferences;

    /**
     * Defaults to the production domain with tokens enabled, so nothing needs to be set for normal
     * use.
     */
    ProjectEnvironment(){
        currentEnviroment = prodDomain;
        disableTokens = false;
    }

    public static ProjectEnvironment getProjectEnvironment()
    {
        return projectEnvironment;
    }

    public Boolean getDisableTokens() {
        return disableTokens;
    }

    public void setDisableTokens(Boolean disableTokens) {
        this.disableTokens = disableTokens;
    }

    public String getCurrentEnviroment() {
        return currentEnviroment;
    }

    public void setCurrentEnviroment(String currentEnviroment) {
        this.currentEnviroment = currentEnviroment;
    }

    /**
     * Until this is called, getSharedPreferences returns null.
     */
    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public SharedPreferences getSharedPreferences(){
        return this.sharedPreferences;
    }
    public String getDevDomain() {
        return devDomain;
    }

    public String getProdDomain() {
        return prodDomain;
    }
}
