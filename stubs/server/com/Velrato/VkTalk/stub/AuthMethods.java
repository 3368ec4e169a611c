package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.Signup;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the social network's registration and account API methods (auth.*, later account.*),
 * part of ApiServer: registration by phone with a confirmation code that a real service sends by SMS
 * or call, here kept in ApiServer.signups (ApiServer.smsCode(phone)).
 */
class AuthMethods {

    static void register(final ApiServer server) {
        server.method("auth.checkPhone", (me, p) -> {
            freePhone(server, p.get("phone"));
            return 1;
        });
        server.method("auth.signup", (me, p) -> signup(server, p));
        server.method("auth.confirm", (me, p) -> confirm(server, p));
    }

    /** A well-formed phone with no account yet, as kept (without "+"); else the API's error. */
    private static String freePhone(ApiServer server, String phone) throws ApiError {
        if (phone == null || !phone.matches("\\+?[0-9]{10,15}"))
            throw new ApiError(1000, "Invalid phone number");
        if (server.accountByPhone(phone) != null)
            throw new ApiError(1004, "This phone number is used by another user");
        return ApiServer.phone(phone);
    }

    /** Sends (keeps) a new code and answers a new sid; a repeat request carries the previous sid. */
    private static Object signup(ApiServer server, Map<String, String> p) throws ApiError {
        String phone = freePhone(server, p.get("phone"));
        String firstName = p.get("first_name");
        String lastName = p.get("last_name");
        if (firstName == null || firstName.trim().isEmpty() || lastName == null || lastName.trim().isEmpty())
            throw new ApiError(100, "One of the parameters specified was missing or invalid: first_name, last_name");
        String sid = p.containsKey("sid") ? p.get("sid") : "";
        Signup signup = server.signups.get(phone);
        if (!sid.isEmpty() && (signup == null || !signup.sid.equals(sid)))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: sid");
        signup = new Signup();
        signup.phone = phone;
        signup.firstName = firstName;
        signup.lastName = lastName;
        signup.sentSid = sid;
        // voice is only recorded here and nothing is sent; the real service takes voice=1 as a
        // request to call the phone with the code instead of sending an SMS.
        signup.voice = "1".equals(p.get("voice"));
        signup.sid = ApiServer.md5(phone + server.random.nextLong());
        signup.code = String.valueOf(10000 + server.random.nextInt(90000));
        server.signups.put(phone, signup);
        return ApiServer.obj("sid", signup.sid);
    }

    /** The right code and a password of six characters or more create the account. */
    private static Object confirm(ApiServer server, Map<String, String> p) throws ApiError {
        Signup signup = server.signups.get(ApiServer.phone(p.get("phone")));
        if (signup == null || !signup.code.equals(p.get("code")))
            throw new ApiError(1110, "Incorrect code");
        String password = p.get("password");
        if (password == null || password.length() < 6)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: password is too short");
        Account account = new Account();
        account.uid = Collections.max(server.accounts.keySet()) + 1;
        account.phone = signup.phone;
        account.password = password;
        account.firstName = signup.firstName;
        account.lastName = signup.lastName;
        account.photo = server.url() + "/photo/" + account.uid + ".png";
        server.accounts.put(account.uid, account);
        server.signups.remove(signup.phone);
        return ApiServer.obj("success", 1, "uid", account.uid);
    }
}
