/*
 * Evaluates a script in one pass that both parses and runs it: tokenize turns the code into tagged
 * string tokens, and a recursive-descent parser walks them with an exec flag, so a skipped branch,
 * a loop's final condition or code after return is still parsed but has no effect. A while loop
 * runs by moving pos back to its condition on each turn. Variables, the step count, the call count
 * and the returned flag live on the instance and run does not reset them. Every API call goes
 * through server.run as the same account. Tokenizer faults and syntax errors become ApiError 12,
 * while the step and call limits raise ApiError 13.
 */
package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the social network's "execute" method, part of ApiServer: evaluates the script in its
 * code parameter, calling API.NAME({...}) through the same handlers as the calling account. Covers the
 * forms the app's scripts use: var, assignment, return, while, if, {} blocks, stray ";", object
 * literals with quoted or plain keys, whole numbers, strings, true/false, + < ==, .field, .length,
 * a[i], and x@.field (field of each object element, so a leading count is skipped). A failed API call
 * gives false, and a script may make at most 25 API calls, as on the real service. Values are JSON
 * values (JSONObject, JSONArray, String, Number, Boolean); null is undefined.
 */
class Script {

    private static final int MAX_STEPS = 100000;
    private static final int MAX_CALLS = 25;

    private final ApiServer server;
    private final Account me;
    private final Map<String, Object> vars = new HashMap<>();
    private List<String> tokens;
    private int pos;
    private int steps;
    private int calls;
    private boolean returned;
    private Object result;

    private static class SyntaxError extends RuntimeException {
        SyntaxError(String message) {
            super(message);
        }
    }

    Script(ApiServer server, Account me) {
        this.server = server;
        this.me = me;
    }

    /** The value the script returns (null when it returns nothing). */
    Object run(String code) throws ApiError {
        if (code == null)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: code");
        try {
            tokens = tokenize(code);
        } catch (RuntimeException e) {
            throw new ApiError(12, "Unable to compile code: " + e);
        }
        try {
            pos = 0;
            while (pos < tokens.size())
                statement(!returned);
        } catch (SyntaxError | NumberFormatException e) {
            throw new ApiError(12, "Unable to compile code: " + e.getMessage());
        }
        return result;
    }

    // ---- tokens: numbers "#123", strings "'text", names "a1_", operators as themselves

    private static List<String> tokenize(String code) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < code.length() && Character.isDigit(code.charAt(i)))
                    i++;
                tokens.add("#" + code.substring(start, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < code.length() && (Character.isLetterOrDigit(code.charAt(i)) || code.charAt(i) == '_' || code.charAt(i) == '$'))
                    i++;
                tokens.add(code.substring(start, i));
            } else if (c == '"' || c == '\'') {
                StringBuilder text = new StringBuilder("'");
                i++;
                while (code.charAt(i) != c) {
                    char d = code.charAt(i++);
                    if (d == '\\') {
                        d = code.charAt(i++);
                        if (d == 'n')
                            d = '\n';
                        else if (d == 't')
                            d = '\t';
                    }
                    text.append(d);
                }
                i++;
                tokens.add(text.toString());
            } else {
                String two = i + 1 < code.length() ? code.substring(i, i + 2) : "";
                if (two.equals("==")) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return tokens;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String peek(int ahead) {
        return pos + ahead < tokens.size() ? tokens.get(pos + ahead) : "";
    }

    private boolean accept(String token) {
        if (!peek().equals(token))
            return false;
        pos++;
        return true;
    }

    private void expect(String token) {
        if (!accept(token))
            throw new SyntaxError("expected " + token + " at token " + pos + " but found " + peek());
    }

    private String name() {
        String token = peek();
        if (token.isEmpty() || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '$'))
            throw new SyntaxError("expected a name at token " + pos + " but found " + token);
        pos++;
        return token;
    }

    // ---- statements; exec false parses without effects (skipped branches and loop exits)

    private void statement(boolean exec) throws ApiError {
        exec = exec && !returned;
        if (exec && ++steps > MAX_STEPS)
            throw new ApiError(13, "Runtime error occurred during code invocation: too many operations");
        if (accept(";"))
            return;
        if (accept("{")) {
            while (!accept("}"))
                statement(exec);
        } else if (accept("var")) {
            String name = name();
            Object value = null;
            if (accept("="))
                value = expression(exec);
            if (exec)
                vars.put(name, value);
        } else if (accept("return")) {
            Object value = peek().equals(";") || peek().equals("}") || peek().isEmpty() ? null : expression(exec);
            if (exec) {
                result = value;
                returned = true;
            }
        } else if (accept("while")) {
            expect("(");
            int condition = pos;
            while (true) {
                pos = condition;
                Object value = expression(exec && !returned);
                boolean run = exec && !returned && truthy(value);
                expect(")");
                statement(run);
                if (!run)
                    break;
                if (++steps > MAX_STEPS)
                    throw new ApiError(13, "Runtime error occurred during code invocation: too many operations");
            }
        } else if (accept("if")) {
            expect("(");
            boolean run = truthy(expression(exec)) && exec && !returned;
            expect(")");
            statement(run);
        } else if (peek(1).equals("=") && !peek().startsWith("'") && !peek().startsWith("#")) {
            String name = name();
            expect("=");
            Object value = expression(exec);
            if (exec)
                vars.put(name, value);
        } else {
            expression(exec);
        }
        accept(";");
    }

    // ---- expressions, lowest precedence first

    private Object expression(boolean exec) throws ApiError {
        Object left = comparison(exec);
        while (accept("=="))
            left = equals(left, comparison(exec));
        return left;
    }

    private Object comparison(boolean exec) throws ApiError {
        Object left = sum(exec);
        while (accept("<"))
            left = number(left) < number(sum(exec));
        return left;
    }

    private Object sum(boolean exec) throws ApiError {
        Object left = postfix(exec);
        while (accept("+")) {
            Object right = postfix(exec);
            if (left instanceof String || right instanceof String)
                left = text(left) + text(right);
            else
                left = add(left, right);
        }
        return left;
    }

    private Object postfix(boolean exec) throws ApiError {
        Object value = primary(exec);
        while (true) {
            if (accept(".")) {
                String field = name();
                if (field.equals("length"))
                    value = value instanceof JSONArray ? (Object) ((JSONArray) value).length() : null;
                else
                    value = value instanceof JSONObject ? plain(((JSONObject) value).opt(field)) : null;
            } else if (accept("[")) {
                Object index = expression(exec);
                expect("]");
                value = value instanceof JSONArray ? plain(((JSONArray) value).opt((int) number(index))) : null;
            } else if (peek().equals("@") && peek(1).equals(".")) {
                pos += 2;
                String field = name();
                JSONArray collected = new JSONArray();
                if (value instanceof JSONArray)
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        JSONObject item = ((JSONArray) value).optJSONObject(i);
                        if (item != null && item.has(field))
                            collected.put(item.opt(field));
                    }
                value = collected;
            } else {
                return value;
            }
        }
    }

    private Object primary(boolean exec) throws ApiError {
        String token = peek();
        if (token.startsWith("#")) {
            pos++;
            long number = Long.parseLong(token.substring(1));
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        if (token.startsWith("'")) {
            pos++;
            return token.substring(1);
        }
        if (accept("{")) {
            JSONObject object = new JSONObject();
            while (!accept("}")) {
                String key = peek().startsWith("'") ? tokens.get(pos++).substring(1) : name();
                expect(":");
                Object value = expression(exec);
                if (exec)
                    ApiServer.put(object, key, value == null ? JSONObject.NULL : value);
                accept(",");
            }
            return object;
        }
        String name = name();
        if (name.equals("true") || name.equals("false"))
            return name.equals("true");
        if (name.equals("API")) {
            StringBuilder method = new StringBuilder();
            while (accept("."))
                method.append(method.length() > 0 ? "." : "").append(name());
            expect("(");
            Object args = peek().equals(")") ? new JSONObject() : expression(exec);
            expect(")");
            return exec ? call(method.toString(), args) : null;
        }
        return vars.get(name);
    }

    /** An API call as the script's account; its arguments become request parameters, arrays comma-joined. */
    private Object call(String method, Object args) throws ApiError {
        if (++calls > MAX_CALLS)
            throw new ApiError(13, "Runtime error occurred during code invocation: Too many API calls");
        Map<String, String> params = new LinkedHashMap<>();
        if (args instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) args).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = plain(((JSONObject) args).opt(key));
                if (value != null)
                    params.put(key, param(value));
            }
        }
        try {
            Object answer = server.run(me, method, params);
            return answer == null ? null : plain(answer);
        } catch (ApiError e) {
            return false;
        }
    }

    private static String param(Object value) {
        if (value instanceof JSONArray) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                Object item = plain(((JSONArray) value).opt(i));
                if (item != null)
                    items.add(param(item));
            }
            return ApiServer.join(items);
        }
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        return text(value);
    }

    // ---- values

    private static Object plain(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    private static boolean truthy(Object value) {
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String)
            return !((String) value).isEmpty();
        return true;
    }

    private static double number(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return 0;
    }

    private static String text(Object value) {
        if (value == null)
            return "null";
        if (value instanceof Double && (Double) value == Math.rint((Double) value))
            return String.valueOf(((Double) value).longValue());
        return value.toString();
    }

    private static boolean equals(Object a, Object b) {
        if (a == null || b == null)
            return a == b;
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean)
            return number(a) == number(b);
        return text(a).equals(text(b));
    }

    private static Object add(Object left, Object right) {
        double r = number(left) + number(right);
        if (r != Math.rint(r))
            return r;
        long l = (long) r;
        return l == (int) l ? (Object) (int) l : (Object) l;
    }
}
