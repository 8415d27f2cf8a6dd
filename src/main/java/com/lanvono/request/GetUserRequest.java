/*
 * Fetches the account profile for the given credentials as RoboSpice work. It returns a User that
 * combines the reply's fields with the credentials and connection settings used for the call.
 */
package com.lanvono.request;

import com.lanvono.model.User;
import com.lanvono.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetUserRequest extends SpringAndroidSpiceRequest<User> {

    String username = null;
    String password = null;
    String subdomain = null;
    boolean ssl = false;

    public GetUserRequest(String username, String password, String subdomain, boolean ssl) {
        super(User.class);
        // With no retry policy, RoboSpice does not run a failed load again.
        this.setRetryPolicy(null);

        this.username = username;
        this.password = password;
        this.subdomain = subdomain;
        this.ssl = ssl;
    }

    // START network request
    @Override
    public User loadDataFromNetwork() throws Exception {

        // SEND request to server and GET response
        String result = HttpManager.getUser(username, password, subdomain, ssl);
        // Create new JSON object to read the response data
        JSONObject jsonObject = new JSONObject(result);

        // All five keys are required, and a missing one throws JSONException. The returned User
        // also gets password, ssl, subdomain and username from this request, so it holds what
        // later requests need to connect.
        String email = jsonObject.getString("email");
        String firstName = jsonObject.getString("first_name");
        int id = jsonObject.getInt("id");
        boolean administrator = jsonObject.getBoolean("is_administrator");
        String lastName = jsonObject.getString("last_name");

        // Collect all information in one object
        return new User(email, firstName, id, administrator, lastName, password, ssl, subdomain, username);

    }
}
