/*
 * Wraps Parse SDK queries and cloud-function calls, each started in the background and reported to
 * a listener from the SDK callback instead of being returned. Most results pass through unchanged.
 * getServerTime instead stores the server clock in static fields, and getVariablesForRefresh
 * copies server-side settings into static CyvarenApp fields. Callers should wait for the listener
 * before reading those statics, and serverTime stays null until a getServerTime call gets a
 * non-null date.
 */
package com.cyvaren.android.data;

import android.content.Context;
import android.os.SystemClock;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.utils.L;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class parseService {

    public static Calendar serverTime = null;
    /**
     * Current server time is serverTime plus (SystemClock.uptimeMillis() -
     * serverTimeDownloadTime); e.g. a server time of 1,000,000 ms taken at uptime 5,000 means
     * 1,003,000 ms at uptime 8,000, because serverTime itself never advances.
     */
    public static long serverTimeDownloadTime; //store the uptimeMillis when we receive the server date. call SystemClock.uptimeMillis() when you want the current date.

    /**
     * Fetches every row of tableName with no filter; the list and exception are forwarded as Parse
     * reports them, so the listener must check e itself.
     */
    public static void findObjectsAvailable(String tableName, final Interfaces.IobjectsReceived listener){
        ParseQuery<ParseObject> query = ParseQuery.getQuery(tableName);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                listener.onObjectsReceived(list, e);
            }
        });
    }

    public static void findObjectsInClass(String tableName, String fieldName, ParseObject[] objectsToSearch, final Interfaces.IobjectsReceived listener){
        ParseQuery<ParseObject> query = ParseQuery.getQuery(tableName);
        // Matches rows whose fieldName equals any of the given objects; a null array throws inside
        // Arrays.asList before any query is sent.
        query.whereContainedIn(fieldName, Arrays.asList(objectsToSearch));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                listener.onObjectsReceived(list, e);
            }
        });
    }

    /**
     * Single-object form of findObjectsInClass using equality, but it still delivers a list that
     * may hold several rows.
     */
    public static void findObjectInClass(String tableName, String fieldName, ParseObject objectToSearch, final Interfaces.IobjectsReceived listener){
        ParseQuery<ParseObject> query = ParseQuery.getQuery(tableName);
        query.whereEqualTo(fieldName, objectToSearch);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                listener.onObjectsReceived(list, e);
            }
        });
    }

    public static void getServerTime(final Context context, final Interfaces.IonDateReceived listener){
        L.d("getServerTime entered");
        // The function takes no parameters and returns epoch milliseconds as a string, e.g.
        // "86400000" becomes one day after the epoch via Long.parseLong below.
        ParseCloud.callFunctionInBackground("getServerTime", new HashMap<String, Object>(), new FunctionCallback<String>() {
            @Override
            public void done(String date, ParseException e) {
            if (e == null) {
                if (date != null) {
                    serverTime = Calendar.getInstance();
                    // Uptime is captured right when the reply arrives, so elapsed time comes from
                    // the monotonic clock, which device clock changes don't affect.
                    serverTimeDownloadTime = SystemClock.uptimeMillis();
                    //call SystemClock.uptimeMillis() when you want the current date.
                    serverTime.setTimeInMillis(Long.parseLong(date));
                }
            } else {
                e.printStackTrace();
                CyvarenApp.isConnectedToInternet(context, e, false, false, null);
            }
            // Called on success and failure alike with the static serverTime, which after a failed
            // call still holds any earlier value or null.
            listener.onDateReceived(serverTime, e);
                L.d("getServerTime finished");
            }
        });
    }

    /**
     * When no user is logged in, nothing is sent and the listener is never called.
     */
    public static void getInboxCount(final Context mContext, CyvarenUser senderUser, final Interfaces.IonInboxCountReceived listener){
        if(ParseUser.getCurrentUser() != null) {
            HashMap<String, Object> parametres = new HashMap<String, Object>();
            // senderUser must be non-null, since its object id is read here; with the current
            // user's id it forms the function's two inputs.
            parametres.put("senderUser", senderUser.getObjectId());
            parametres.put("receiverUser", ParseUser.getCurrentUser().getObjectId());
            ParseCloud.callFunctionInBackground("getInboxCount", parametres, new FunctionCallback<List<Integer>>() {
                @Override
                public void done(List<Integer> returnedList, ParseException e) {
                    if (e == null) {
                        // The reply is read as a two-element list, index 0 logged as the new count
                        // and index 1 as the ready count; a shorter list throws here.
                        L.d("count new = " + String.valueOf(returnedList.get(0)));
                        L.d("count ready = " + String.valueOf(returnedList.get(1)));
                        listener.onInboxCountReceived(returnedList, e);

                    } else {
                        e.printStackTrace();
                        // Unlike getServerTime, errors never reach the listener; only the
                        // connectivity helper sees them.
                        CyvarenApp.isConnectedToInternet(mContext, e, true, false, null);
                    }
                }
            });
        }
    }

    /**
     * Each row's variablesType selects which CyvarenApp field it sets. Unknown types are ignored,
     * and if a type appears twice the later row wins.
     */
    public static void getVariablesForRefresh(final Interfaces.ItaskDoneWithException listener){
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("VariablesAndroid");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < results.size(); i++) {
                        // Integer settings read the value column and text settings read strValue;
                        // a row missing the column its case reads gets Parse's default, 0 or null.
                        int vType = results.get(i).getInt("variablesType");
                        switch (vType) {
                            case 3:
                                CyvarenApp.mIsInMaintenanceMode = results.get(i).getInt("value");
                                L.d("isInMaintnanceMode = " + CyvarenApp.mIsInMaintenanceMode);
                                break;
                            case 4:
                                CyvarenApp.mLowestVersionSupported = results.get(i).getString("strValue");
                                L.d("lowestSupportedVersionName = " + CyvarenApp.mLowestVersionSupported);
                                break;
                            case 1:
                                // Multiplied by 1000, so a stored 30 becomes 30000;
                                // likesRefreshRate is scaled the same way.
                                CyvarenApp.commentsRefreshRate = results.get(i).getInt("value") * 1000;
                                L.d("commentsRefreshRate = " + CyvarenApp.commentsRefreshRate);
                                break;
                            case 2:
                                CyvarenApp.likesRefreshRate = results.get(i).getInt("value") * 1000;
                                L.d("likesRefreshRate = " + CyvarenApp.likesRefreshRate);
                                break;
                            case 11:
                                CyvarenApp.CYVAREN_TEST_USER_OBJ_ID = results.get(i).getString("strValue");
                                L.d("Cyvaren test user object id = " + CyvarenApp.CYVAREN_TEST_USER_OBJ_ID);
                                break;
                            case 9:
                                CyvarenApp.CYVAREN_DOWNLOAD_LINK = results.get(i).getString("strValue");
                                break;
                        }
                    }
                    // Reported only after every row has been applied, so the listener can read the
                    // CyvarenApp fields at once.
                    listener.onTaskIsDoneWithException(true, null);
                } else {
                    e.printStackTrace();
                    listener.onTaskIsDoneWithException(false, e);
                }
            }
        });
    }

    public static void getCyvarenTeamMessages(final Interfaces.IobjectsReceived listener){
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("CyvarenTeamMessages");
        // include makes each messageRef pointer arrive fully fetched with its row instead of as a
        // bare reference.
        query.include("messageRef");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> messages, ParseException e) {
                if (e == null) {
                    listener.onObjectsReceived(messages, null);
                } else {
                    e.printStackTrace();
                    // On error the list is replaced by null, whatever Parse supplied.
                    listener.onObjectsReceived(null, e);
                }
            }
        });
    }
}
