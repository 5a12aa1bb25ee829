/*
 * Wraps the "User" SharedPreferences file in static getters and setters for the user's profile,
 * token, wizard state and saved ads. loadUser must run first, because it sets the static pref that
 * every other method reads. Calling a getter or a save method before it throws
 * NullPointerException, while UpdateProfile instead logs an error and returns. Getters fall back
 * to fixed defaults for absent keys, and saves write with commit.
 */
package com.raldedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class UserProfile {

    /**
     * Set by loadUser and null until then.
     */
    private static SharedPreferences pref;

    /**
     * Repeated calls just reassign pref, so callers such as the unlock screen call it again before
     * reading.
     */
    public static void loadUser(Context ctx) {
        pref = ctx.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    public static String getName() {
        return pref.getString("name", "");
    }

    public static String getLastName() {
        return pref.getString("last_name", "");
    }

    public static String getEmail() {
        return pref.getString("email", "");
    }

    public static String getPhone() {
        return pref.getString("phone", "");
    }

    /**
     * Defaults differ per key: plan "PhonePlan", genere "M", wizard_status -1, most other strings
     * "" and numbers 0.
     */
    public static String getPlan() {
        return pref.getString("plan", "PhonePlan");
    }

    public static String getBirthday() {
        return pref.getString("birthday", "");
    }

    public static int getAge() {
        return pref.getInt("age", 0);
    }

    public static int getStatus() {
        return pref.getInt("status", 0);
    }

    public static int getEducation() {
        return pref.getInt("education", 0);
    }

    public static int getIncome() {
        return pref.getInt("income", 0);
    }

    public static String getGenere() {
        return pref.getString("genere", "M");
    }

    public static String getSocialNetwork() {
        return pref.getString("social", "");
    }

    public static String getUrlImage() {
        return pref.getString("img_url", "");
    }

    public static String getToken() {
        return pref.getString("token", "");
    }

    public static String getZipCode() {
        return pref.getString("zip_code", "");
    }

    public static int getGPSAdv() {
        return pref.getInt("gps_adv", 0);
    }

    public static boolean existsUser() {
        return pref.getBoolean("exists_user", false);
    }

    /**
     * Returns -1 when no status was ever saved, which keeps that case apart from a stored 0.
     */
    public static int getWizardStatus() {
        return pref.getInt("wizard_status", -1);
    }

    public static int getEthnicity() {
        return pref.getInt("ethnicity", 0);
    }

    public static int getOcupation() {
        return pref.getInt("ocupation", 0);
    }

    public static int getLookingWork() {
        return pref.getInt("looking_work", 0);
    }

    public static float getMaxAmount() {
        return pref.getFloat("max_amount", 0);
    }

    /**
     * Stored as a float and truncated on read; for example 87.9 becomes 87.
     */
    public static int getProfileProgress() {
        return (int) pref.getFloat("profile_progress", 0);
    }

    public static int getTravelFreq() {
        return pref.getInt("travel_often", 0);
    }

    public static int getCurrDonating() {
        return pref.getInt("curr_donate", 0);
    }

    public static int getChildren() {
        return pref.getInt("have_children", 0);
    }

    public static int getPets() {
        return pref.getInt("have_pets", 0);
    }

    /**
     * commit writes synchronously, and its boolean result is ignored here and in the other save
     * methods.
     */
    public static void saveToken(String token){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token",token);
        editor.commit();
    }

    public static void saveWizardStatus(int status){
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("wizard_status",status);
        editor.commit();
    }

    public static void saveAdvs(String jsonString){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("advs_saved",jsonString);
        editor.commit();
    }

    /**
     * Returns null rather than "" when no ads were saved, and saveAdvId checks for that before
     * parsing.
     */
    public static String getAdvs(){
        return pref.getString("advs_saved", null);
    }

    //save user profile in shared preference
    public static void UpdateProfile(JSONObject user) {
        if (pref == null) {
            Log.e("UserProfileException", "need to call Loaduser before");
        } else {
            try {
                SharedPreferences.Editor editor = pref.edit();
                if(user.has("name")) editor.putString("name", user.getString("name"));
                if(user.has("last_name")) editor.putString("last_name", user.getString("last_name"));
                if(user.has("email")) editor.putString("email", user.getString("email"));
                if(user.has("phone")) editor.putString("phone", user.getString("phone"));
                if(user.has("plan")) editor.putString("plan", user.getString("plan"));
                if(user.has("birthday")) editor.putString("birthday", user.getString("birthday"));
                // getInt converts numeric strings such as "30". A value it cannot convert throws
                // JSONException, which is caught below before commit, so none of the update is
                // saved.
                if(user.has("age")) editor.putInt("age", user.getInt("age"));
                if(user.has("status")) editor.putInt("status", user.getInt("status"));
                if(user.has("education")) editor.putInt("education", user.getInt("education"));
                if(user.has("income")) editor.putInt("income", user.getInt("income"));
                if(user.has("genere")) editor.putString("genere", user.getString("genere"));
                if(user.has("social")) editor.putString("social", user.getString("social"));
                if(user.has("img_url")) editor.putString("img_url", user.getString("img_url"));
                if(user.has("zip_code")) editor.putString("zip_code", user.getString("zip_code"));
                if(user.has("gps_adv")) editor.putInt("gps_adv", user.getInt("gps_adv"));
                if(user.has("ethnicity")) editor.putInt("ethnicity", user.getInt("ethnicity"));
                if(user.has("ocupation")) editor.putInt("ocupation", user.getInt("ocupation"));
                if(user.has("looking_work")) editor.putInt("looking_work", user.getInt("looking_work"));
                if(user.has("wizard_status")) editor.putInt("wizard_status", user.getInt("wizard_status"));
                // Stored as a float, so the double value loses precision.
                if(user.has("max_amount")) editor.putFloat("max_amount", (float)user.getDouble("max_amount"));
                if(user.has("profile_progress")) editor.putFloat("profile_progress", (float)user.getDouble("profile_progress"));
                if(user.has("travel_often")) editor.putInt("travel_often", user.getInt("travel_often"));
                if(user.has("curr_donate")) editor.putInt("curr_donate", user.getInt("curr_donate"));
                if(user.has("have_children")) editor.putInt("have_children", user.getInt("have_children"));
                if(user.has("have_pets")) editor.putInt("have_pets", user.getInt("have_pets"));


                // Set on every successful update, even when user holds none of the known keys.
                editor.putBoolean("exists_user", true);
                editor.commit();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
