/*
 * Holds shared login state and runs login on the pool. login posts the credentials to the server,
 * parses the JSON reply and keeps its "code", where 0 means success. A success stores the
 * credentials, time and reply in the given SharedPreferences. On any exception the stored reply is
 * reused when it matches the same credentials and is under 10 hours old. loginFromCache replays
 * credentials saved within 7 days, and all results come back through the reused pendingResult.
 */
package app.downloads;

import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginSession {
    public boolean isSuccessful() {
        return code == 0;
    }

    public static LoginSession sharedInstance = new LoginSession();
    public String userName = null;
    public String password = null;
    public int code = -1;
    public JSONObject response = null;
    /**
     * Reused by every login, so its listeners all receive the same LoginSession instance.
     */
    public AsyncResult<LoginSession> pendingResult = new AsyncResult<>();

    public AsyncResult<LoginSession> loginFromCache(SharedPreferences p) {
        // Null is returned both for missing preferences and for stale or absent credentials.
        if(p == null) return null;
        String uname = p.getString("uname", null);
        String pwd = p.getString("pwd", null);
        long lastDate = p.getLong("lastDate", 0);
        // 7 × 86,400,000 = 604,800,000 ms, seven days, which still fits in int before widening to
        // long.
        if(uname != null && pwd != null && lastDate >= System.currentTimeMillis() - (7 * 86400000)) {
            return login(uname, pwd, p);
        }
        return null;
    }

    public AsyncResult<LoginSession> login(final String userName, final String password, SharedPreferences p) {
        // With listeners still waiting on an earlier login, null is returned instead of a second
        // request.
        if(pendingResult.listeners.size() != 0) return null;
        pendingResult.lock.lock();
        // Clearing the old value makes observe queue new listeners until this login dispatches,
        // instead of handing them the previous session.
        pendingResult.value = null;
        pendingResult.listeners.clear();
        pendingResult.lock.unlock();
        final SharedPreferences prefs = p;
        pendingResult.execute(new AsyncResult.Task<LoginSession>() {
            public LoginSession call() {
                try {
                    LoginSession.this.userName = userName;
                    LoginSession.this.password = password;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("login", userName);
                    params.put("password", password);
                    String resp = HttpHelper.request("https://lms.sunrise.example/modules/module_elms/assets/xelms_main.php", params);
                    response = new JSONObject(resp);
                    // A reply without an integer "code" counts as -2.
                    code = response.optInt("code", -2);

                    if(code == 0 && prefs != null) {
                        prefs.edit().putString("uname", userName).putString("pwd", password).putLong("lastDate", System.currentTimeMillis()).putString("scBackup", resp).apply();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    // -2 marks failure unless the stored reply below supplies a code.
                    code = -2;
                    // 10 × 3,600,000 = 36,000,000 ms, ten hours, a shorter window than
                    // loginFromCache's seven days.
                    long maxBackupDate = System.currentTimeMillis() - (10 * 3600000);
                    if(prefs != null && prefs.getString("uname", "").equals(userName) && prefs.getString("pwd", "").equals(password) && prefs.getLong("lastDate", 0) >= maxBackupDate) {
                        String resp = prefs.getString("scBackup", null);
                        if(resp != null) {
                            try {
                                response = new JSONObject(resp);
                                code = response.optInt("code", -2);
                            } catch (Exception e1) {

                            }
                        }
                    }
                }
                // Returns the shared instance itself, so listeners read code and response from its
                // fields.
                return LoginSession.this;
            }
        });
        return pendingResult;
    }
}
