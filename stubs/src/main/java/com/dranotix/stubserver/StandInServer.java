/*
 * Stand-in for the ticketing backend and its sign-in service, which can't be had here (see README).
 * An in-process HTTP server on 127.0.0.1 that holds members, tokens, events, tickets, transfers,
 * postings, wallet items and invites in memory, seeded from stubserver/seed.json, and answers the
 * calls of the SDK (shared/endpoints.md) from that state. Every path is served on this one server:
 * the TMX API below ".../v1", the config, localisation, sign-in pages and token calls by their own
 * path endings. Sign-in pages are plain forms; signIn(...) gives what a browser would hand the SDK.
 */
package com.dranotix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;

public final class StandInServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String PENDING = "TRANSFER PENDING", COMPLETE = "TRANSFER COMPLETE", AVAILABLE = "AVAILABLE", NOT_AVAILABLE = "NOT AVAILABLE";
    private static final double SELLER_FEE = 0.10, BUYER_FEE = 0.12;

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final JsonObject mConfig, mTerms;
    private final JsonArray mLocalisations;
    private final String mConsumerKey, mLastModified;
    private final long mLifetime;
    private final List<JsonObject> mMembers, mEvents, mTickets, mTransfers, mPostings = new ArrayList<>(),
            mWallet = new ArrayList<>(), mAnalytics = new ArrayList<>();
    private final Map<String, Token> mTokens = new HashMap<>(), mRefresh = new HashMap<>();
    /** Authorization codes: code to {username, PKCE challenge}. */
    private final Map<String, String[]> mCodes = new HashMap<>();
    /** MFA client tokens: token to {username, code, attempts}. */
    private final Map<String, String[]> mMfa = new HashMap<>();
    private final Map<String, String> mDvts = new HashMap<>(), mLastCode = new HashMap<>(), mWalletTokens = new HashMap<>();
    private final Map<String, JsonObject> mProfiles = new HashMap<>();
    private final KeyPair mPaymentKeys;
    private final String mCertificate;

    private static final class Token { String access, refresh, idToken, user; long expires; }

    private static final class Http extends RuntimeException {
        final int status; final JsonElement body;
        Http(int status, JsonElement body) { super(String.valueOf(body)); this.status = status; this.body = body; }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body; final Map<String, String> headers = new HashMap<>();
        Reply(int status, String type, String body) { this(status, type, body.getBytes(StandardCharsets.UTF_8)); }
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** Starts the server on 127.0.0.1:port with the state of seed.json. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server failed to start on port " + port, e);
        }
    }

    private StandInServer(int port) throws Exception {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        mConsumerKey = s(seed, "consumer_key");
        mLifetime = seed.get("token_lifetime").getAsLong();
        mConfig = seed.getAsJsonObject("config");
        mTerms = seed.getAsJsonObject("terms");
        mLocalisations = seed.getAsJsonArray("localisations");
        mMembers = list(seed, "members");
        mEvents = list(seed, "events");
        mTickets = list(seed, "tickets");
        mTransfers = list(seed, "transfers");
        mLastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).withNano(0));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mPaymentKeys = generator.generateKeyPair();
        mCertificate = Base64.getEncoder().encodeToString(certificate());
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() { mServer.stop(0); }

    public int port() { return mServer.getAddress().getPort(); }

    // ---- Calls for tests and the host example: the browser's part, and the state ----

    /** An authorization code for a member's credentials (OAuth, Modern Accounts), or null. */
    public synchronized String code(String username, String password) {
        JsonObject m = login(username, password);
        return m == null ? null : grant(m, "");
    }

    /**
     * What a browser hands the SDK after a member signs in on the page at pageUrl: the redirect URL
     * (OAuth, Modern Accounts, SportsXR), or the JSON the page passes to the JavaScript callback
     * (identity login: the login info; dual login: the auth object). Null for wrong credentials.
     */
    public synchronized String signIn(String pageUrl, String username, String password) {
        URI uri = URI.create(pageUrl);
        Object result = signIn(uri.getPath(), parse(uri.getRawQuery()), username, password);
        return result == null ? null : result.toString();
    }

    /** The last one-time code sent to a member (MFA device code, account-link code). */
    public synchronized String lastCode(String username) { return mLastCode.get(username); }

    /** The JSON an MFA widget passes on: to onDeviceVerified for a correct code ({verifiedDeviceToken}), else to onError ({type}). */
    public synchronized String verifyDevice(String clientToken, String code) {
        try {
            return mfaVerify(clientToken, code).toString();
        } catch (Http e) {
            return e.body.toString();
        }
    }

    /** Lets every access token run out, as time would; refresh tokens stay valid. */
    public synchronized void expireTokens() { mTokens.values().forEach(t -> t.expires = 0); }

    public synchronized JsonObject config() { return mConfig; }

    public synchronized JsonObject member(String username) {
        return mMembers.stream().filter(m -> s(m, "username").equals(username)).findFirst().orElse(null);
    }

    /** Tickets of a member's accounts (its own and related), with their current statuses. */
    public synchronized List<JsonObject> tickets(String username) { return ofAccounts(mTickets, "owner", accountsOf(member(username))); }

    public synchronized List<JsonObject> postings(String username) { return ofAccounts(mPostings, "owner", accountsOf(member(username))); }

    /** Transfers a member sent. */
    public synchronized List<JsonObject> transfers(String username) { return ofAccounts(mTransfers, "sender", accountsOf(member(username))); }

    /** Pending transfers to a member: its invites. */
    public synchronized List<JsonObject> invites(String username) { return invitesOf(member(username)); }

    public synchronized List<JsonObject> wallet(String username) { return ofAccounts(mWallet, "owner", accountsOf(member(username))); }

    public synchronized void sellerProfile(String username, JsonObject profile) { mProfiles.put(username, profile); }

    public synchronized List<JsonObject> analytics() { return new ArrayList<>(mAnalytics); }

    // ---- HTTP ----

    private final class Req {
        final HttpExchange x;
        final String method, path, route, body;
        final boolean api;
        final Map<String, List<String>> q;
        String[] g;

        Req(HttpExchange x) throws Exception {
            this.x = x;
            method = x.getRequestMethod().equals("POST") && !h("X-HTTP-Method-Override").isEmpty()
                    ? h("X-HTTP-Method-Override").toUpperCase() : x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            int v1 = path.indexOf("/v1/");
            api = v1 >= 0;
            route = api ? path.substring(v1 + 3) : path;
            body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            q = parse(x.getRequestURI().getRawQuery());
            if (h("Content-Type").startsWith("application/x-www-form-urlencoded")) q.putAll(parse(body));
        }

        String h(String name) { String v = x.getRequestHeaders().getFirst(name); return v == null ? "" : v.trim(); }

        String q(String k) { List<String> l = q.get(k); return l == null || l.isEmpty() ? "" : l.get(0); }

        /** The values of a list parameter, repeated or comma-joined, with blanks and "null" left out. */
        List<String> ids(String k) {
            return q.getOrDefault(k, List.of()).stream().flatMap(v -> Arrays.stream(v.split(",")))
                    .map(String::trim).filter(v -> !v.isEmpty() && !v.equals("null")).collect(Collectors.toList());
        }

        boolean is(String m, String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(route);
            if (!m.contains(method) || !matcher.matches()) return false;
            g = new String[matcher.groupCount() + 1];
            for (int i = 0; i < g.length; i++) g[i] = matcher.group(i);
            return true;
        }

        JsonElement json() { return body.isBlank() ? new JsonObject() : JsonParser.parseString(body); }

        JsonObject obj() { JsonElement e = json(); return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }

        String base() { return "http://" + h("Host"); }
    }

    private void handle(HttpExchange x) {
        Reply reply;
        try {
            Req r = new Req(x);
            String key = r.h("X-API-Key");
            if (!key.isEmpty() && !r.route.matches(".*/keys") && !apiKeys().contains(key)) {
                throw new Http(403, error(403, 403, "Unknown API key"));
            }
            Object out;
            synchronized (this) { out = route(r); }
            reply = out instanceof Reply ? (Reply) out : new Reply(200, JSON, GSON.toJson((JsonElement) out));
        } catch (Http e) {
            reply = new Reply(e.status, JSON, GSON.toJson(e.body));
        } catch (Exception e) {
            reply = new Reply(500, JSON, GSON.toJson(error(500, 500, String.valueOf(e))));
        }
        try {
            var headers = x.getResponseHeaders();
            headers.set("Content-Type", reply.type);
            reply.headers.forEach(headers::set);
            String sid = x.getRequestHeaders().getFirst("X-TM-SESSION-SID"), bid = x.getRequestHeaders().getFirst("X-TM-SESSION-BID");
            headers.set("X-TM-SESSION-SID", sid != null ? sid : UUID.randomUUID().toString());
            headers.set("X-TM-SESSION-BID", bid != null ? bid : UUID.randomUUID().toString());
            headers.set("GameDayEnabled", s(mConfig, "gameDayEnabled"));
            headers.set("GameDayUrl", s(mConfig, "gameDayRedirectURL"));
            headers.set("game_day", GSON.toJson(obj("game_day_enabled", Boolean.parseBoolean(s(mConfig, "gameDayEnabled")),
                    "game_day_url", s(mConfig, "gameDayRedirectURL"))));
            x.sendResponseHeaders(reply.status, reply.status == 304 || reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.status != 304 && reply.body.length > 0) x.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
            // the client went away
        } finally {
            x.close();
        }
    }

    private Object route(Req r) throws Exception {
        if (r.is("GET", ".*/presence-sdk(-preprod)?/keys")) return keys(r.q("apikey"));
        if (r.is("GET", ".*/localisation\\.json")) return localisation(r);
        if (r.is("GET", ".*/mfa/tmmfaadapter\\.js")) return new Reply(200, "application/javascript; charset=utf-8", MFA_ADAPTER);
        if (r.is("POST", ".*/mfa/verify")) return mfaVerify(s(r.obj(), "clientToken"), s(r.obj(), "code"));
        if (r.is("GET", ".*/files/([^/]+)\\.pdf")) return pdf(r);
        if (r.is("GET", ".*fan-wallet.*")) return fanWalletPage(r);
        if (!r.api) return signInRoute(r);
        // The TMX API, below ".../v1"
        if (r.is("GET", "/member/account/details\\.json")) return accountDetails(r);
        if (r.is("GET", "/member/account/termsOfUse\\.json")) return mTerms;
        if (r.is("POST", "/member/account/termsOfUse/accept")) return acceptTerms(r);
        if (r.is("POST", "/member/login")) return federatedLogin(r);
        if (r.is("POST", "/member/createSecretKey")) return obj("secret_key", secretOf(callers(r).get(0)));
        if (r.is("POST", "/accounts/(exchange|refresh|signout)")) return modernAccounts(r, r.g[1]);
        if (r.is("GET", "/me/refresh")) return identityRefresh(r);
        if (r.is("GET", "/events\\.json")) return events(r);
        if (r.is("GET", "/events/eventDetails/([^/]+)\\.json")) return eventView(event(r.g[1]), ofAccounts(mTickets, "owner", accounts(r)));
        if (r.is("GET", "/events/(?:secure)?tickets\\.json")) return ticketsBody(r, null);
        if (r.is("GET", "/events/securetickets/([^/]+)/info\\.json")) return ticketInfo(r);
        if (r.is("GET", "/events/(?:securetickets/)?([^/]*)\\.json")) return ticketsBody(r, r.g[1]);
        if (r.is("POST", "/events/tickets/deliveries")) return deliveries(r);
        if (r.is("POST", "/(mfa/)?transfers\\.json")) return initiateTransfer(r, r.g[1] != null);
        if (r.is("GET", "/transfers\\.json")) return transferList(r);
        if (r.is("DELETE", "/transfers/([^/]+)\\.json")) return cancelTransfer(r, r.g[1]);
        if (r.is("PUT", "/transfers/([^/]+)\\.json")) return acceptTransfer(r);
        if (r.is("GET", "/postings/postings")) return postingList(r);
        if (r.is("GET POST", "/postings/policy")) return policy(r);
        if (r.is("POST", "/postings/price")) return paidPrice(r);
        if (r.is("GET", "/postings/price/([^/]+)")) return listingPrice(r);
        if (r.is("GET POST PUT", "/postings/profile")) return sellerProfile(r);
        if (r.is("GET POST", "/postings/accountlink")) return accountLink(r);
        if (r.is("POST", "/(mfa/)?postings\\.json")) return createPosting(r, r.g[1] != null);
        if (r.is("PUT", "/(mfa/)?postings/([^/]+)")) return editPosting(r, r.g[1] != null, r.g[2]);
        if (r.is("DELETE", "/postings/([^/]+)")) return cancelPosting(r, r.g[1]);
        if (r.is("GET", "/member/wallet/certificates/paymentEncryption\\.json")) return obj("id", "cert-1", "value", mCertificate);
        if (r.is("GET", "/member/wallet/token\\.json")) return walletToken(r);
        if (r.is("POST", "/member/wallet/(creditCards|debitCards|achAccounts)\\.json")) return saveWalletItem(r, r.g[1], null);
        if (r.is("PUT", "/member/wallet/(creditCards|debitCards|achAccounts)/([^/]+)\\.json")) return saveWalletItem(r, r.g[1], r.g[2]);
        if (r.is("DELETE", "/member/wallet/(creditCards|debitCards|achAccounts)/([^/]+)\\.json")) return deleteWalletItem(r, r.g[2]);
        if (r.is("POST", "/mfa/client/token")) return mfaClientToken(r);
        if (r.is("GET", "/mfa/device/validation")) { checkDvt(r); return obj("valid", true); }
        if (r.is("GET", "/member/invites\\.json")) return GSON.toJsonTree(inviteViews(r));
        if (r.is("PATCH", "/member/invites/([^/]+)\\.json")) return acceptInvite(r, r.g[1]);
        if (r.is("POST", "/device/encryption/id")) return encryptDeviceId(r);
        if (r.is("POST", "/analytics")) { mAnalytics.add(r.obj()); return obj("received", r.obj().has("e") ? r.obj().getAsJsonArray("e").size() : 0); }
        throw new Http(404, error(404, 404, "No endpoint " + r.method + " " + r.path));
    }

    // ---- Remote config, localisation, device id ----

    private JsonElement keys(String apikey) {
        if (!mConsumerKey.equals(apikey)) throw new Http(403, error(403, 403, "Unknown consumer key"));
        return mConfig;
    }

    private Set<String> apiKeys() {
        return new HashSet<>(List.of(mConsumerKey, s(mConfig, "hostConsumerKey"), s(mConfig, "teamConsumerKey"), s(mConfig, "sportXRConsumerKey")));
    }

    private Object localisation(Req r) {
        String since = r.h("If-Modified-Since");
        try {
            if (!since.isEmpty() && !Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(since))
                    .isBefore(Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(mLastModified)))) {
                return new Reply(304, JSON, new byte[0]);
            }
        } catch (Exception ignored) {
            // an unreadable date asks for the whole body
        }
        Reply reply = new Reply(200, JSON, GSON.toJson(obj("localisations", mLocalisations)));
        reply.headers.put("Last-Modified", mLastModified);
        return reply;
    }

    private JsonElement encryptDeviceId(Req r) throws Exception {
        String device = r.h("x-tmx-device-id");
        if (device.isEmpty()) throw new Http(400, error(400, 400, "x-tmx-device-id is missing"));
        return obj("encryptedId", Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest((mConsumerKey + ":" + device).getBytes(StandardCharsets.UTF_8))));
    }

    // ---- Sign-in pages and tokens ----

    private Object signInRoute(Req r) {
        if (r.is("POST", ".*/connect/token")) return sportsXrToken(r);
        if (r.is("GET", ".*/connect/endsession")) {
            mTokens.values().stream().filter(t -> t.idToken.equals(r.q("id_token_hint"))).collect(Collectors.toList()).forEach(this::revoke);
            return obj("signedOut", true);
        }
        if (r.is("GET", ".*/logout")) return redirect(r.q("redirect"));
        if (r.is("POST", ".*/token")) return oauthToken(r);
        if (r.is("GET", ".*")) {
            return new Reply(200, "text/html; charset=utf-8", "<html><body><form method='post'>"
                    + "<input name='username' placeholder='Email'><input name='password' type='password' placeholder='Password'>"
                    + "<button type='submit'>Sign in</button></form></body></html>");
        }
        Object result = signIn(r.path, r.q, r.q("username"), r.q("password"));
        if (result == null) return new Reply(401, "text/html; charset=utf-8", "<html><body>Wrong email or password.</body></html>");
        if (result instanceof String) return redirect((String) result);
        String callback = r.q.containsKey("f_integrationClient") ? "window.identityLoginComplete" : "(window.tmIdentityClientCallbacks||{}).onSuccessfulLogin";
        return new Reply(200, "text/html; charset=utf-8", "<html><body><script>(function f(){var c=" + callback + ";c?c(" + result
                + ",{}):setTimeout(f,50)})()</script></body></html>");
    }

    /** A redirect URL (String) or the JSON given to the page's callback (JsonObject); null for wrong credentials. */
    private Object signIn(String path, Map<String, List<String>> q, String username, String password) {
        JsonObject m = login(username, password);
        if (m == null) return null;
        String redirect = first(q, "redirect_uri");
        if (path.endsWith("/Account/Login")) {
            String callback = first(q, "ReturnUrl"); // its query, as a browser passes it on, may hold raw spaces
            Map<String, List<String>> cq = parse(callback.substring(callback.indexOf('?') + 1));
            return first(cq, "redirect_uri") + "?code=" + grant(m, first(cq, "code_challenge")) + "&state=" + first(cq, "state");
        }
        if (!redirect.isEmpty()) return redirect + "?code=" + grant(m, "");
        Token t = issue(m);
        JsonObject d = details(m);
        if (q.containsKey("f_integrationClient")) {
            return obj("tmToken", t.access, "tmRToken", t.refresh, "expires", mLifetime, "tmUserId", s(d, "member_id"), "status", "SUCCESS",
                    "cipher", "", "userInfo", obj("user", obj("id", s(d, "member_id"), "hmacId", s(m, "hmacId"), "email", s(d, "email"),
                            "firstName", s(d, "first_name"), "lastName", s(d, "last_name"), "postalCode", s(d, "postal_code"),
                            "displayName", s(d, "first_name") + " " + s(d, "last_name"), "marketId", s(d, "market"), "pictureUrl", "",
                            "_links", obj("self", obj("href", "/users/" + s(d, "member_id"))))));
        }
        JsonObject auth = obj("accessToken", t.access, "refreshToken", t.refresh, "accessTokenTTL", mLifetime,
                "hmacId", s(m, "hmacId"), "doNotSell", b(d, "doNotSell"));
        return obj(isHost(m) ? "hostAuth" : "archticsAuth", auth);
    }

    private Reply redirect(String location) {
        Reply reply = new Reply(302, "text/html; charset=utf-8", new byte[0]);
        reply.headers.put("Location", location);
        return reply;
    }

    private JsonElement oauthToken(Req r) {
        String client = r.q("client_id");
        // Client credentials are read only from the client_id and client_secret parameters, and an
        // Authorization: Basic header is ignored here, unlike an OAuth 2.0 token endpoint, which
        // must also accept HTTP Basic authentication from clients that were issued a secret.
        boolean known = client.equals(s(mConfig, "hostConsumerKey")) && r.q("client_secret").equals(s(mConfig, "hostConsumerSecret"))
                || client.equals(s(mConfig, "teamConsumerKey")) && r.q("client_secret").equals(s(mConfig, "teamConsumerSecret"));
        if (!known) throw new Http(401, obj("error", "invalid_client"));
        Token t = "refresh_token".equals(r.q("grant_type")) ? refresh(r.q("refresh_token")) : exchange(r.q("code"), null);
        return obj("access_token", t.access, "token_type", "Bearer", "expires_in", mLifetime, "refresh_token", t.refresh,
                "member_id", s(details(member(t.user)), "member_id"));
    }

    private JsonElement sportsXrToken(Req r) {
        Token t = "refresh_token".equals(r.q("grant_type")) ? refresh(r.q("refresh_token")) : exchange(r.q("code"), r.q("code_verifier"));
        return obj("access_token", t.access, "id_token", t.idToken, "expires_in", mLifetime, "refresh_token", t.refresh);
    }

    private JsonElement modernAccounts(Req r, String call) {
        JsonObject b = r.obj();
        if (call.equals("signout")) {
            Token t = mTokens.get(s(b, "accessToken"));
            if (t != null) revoke(t);
            return obj("signedOut", t != null);
        }
        Token t = call.equals("refresh") ? refresh(s(b, "refreshToken")) : exchange(s(b, "authorizationCode"), null);
        JsonObject m = member(t.user);
        return obj("accessToken", t.access, "refreshToken", t.refresh, "idToken", t.idToken, "hmacUserId", s(m, "hmacId"),
                "doNotSell", b(details(m), "doNotSell"), "expiresAt", mLifetime);
    }

    private JsonElement identityRefresh(Req r) {
        if (!mRefresh.containsKey(r.h("SORTC"))) {
            throw new Http(401, obj("statusCode", 401, "type", "unauthorized", "errorId", UUID.randomUUID().toString(),
                    "serviceName", "identity", "message", "invalid_grant"));
        }
        Token t = refresh(r.h("SORTC"));
        return obj("accessToken", t.access, "refreshToken", t.refresh, "expires", mLifetime);
    }

    private JsonElement federatedLogin(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.json().getAsJsonArray()) {
            JsonObject in = e.getAsJsonObject();
            JsonObject m = member(s(in, "username"));
            JsonObject entry = obj("username", s(in, "username"), "service", s(in, "service"));
            if (m == null || !s(m, "password").equals(s(in, "password")) || !s(m, "service").equals(s(in, "service"))) {
                entry.addProperty("failed", true);
                entry.addProperty("error_type", m == null ? "USERNAME_NOT_FOUND" : "USERNAME_OR_PASSWORD_INVALID");
            } else {
                Token t = issue(m);
                entry.addProperty("failed", false);
                entry.addProperty("access_token", t.access);
                entry.addProperty("refresh_token", t.refresh);
                entry.addProperty("expires_in", mLifetime);
                entry.addProperty("member_id", s(details(m), "member_id"));
            }
            out.add(entry);
        }
        return out;
    }

    private JsonObject login(String username, String password) {
        JsonObject m = member(username);
        return m != null && s(m, "password").equals(password) ? m : null;
    }

    private String grant(JsonObject m, String challenge) {
        String code = id("code");
        mCodes.put(code, new String[]{s(m, "username"), challenge});
        return code;
    }

    /** Swaps a one-time code for tokens; with a PKCE verifier its SHA-256 must match the challenge. */
    private Token exchange(String code, String verifier) {
        // A code is bound here to neither the client nor the redirect_uri it was issued for, so it
        // is accepted from any caller that reaches this method. An OAuth 2.0 authorization server
        // instead rejects a code presented by a different client, or with a redirect_uri that
        // differs from the one in the authorization request.
        String[] grant = mCodes.remove(code);
        if (grant == null) throw new Http(400, obj("error", "invalid_grant", "message", "invalid_grant"));
        // Only the S256 form is compared, because code_challenge_method is never read. Under PKCE,
        // a challenge sent without a method means "plain", and the verifier is then compared to it
        // unchanged. A plain-method client would therefore get invalid_grant here.
        if (!grant[1].isEmpty() && !grant[1].equals(sha256Url(verifier == null ? "" : verifier))) {
            throw new Http(400, obj("error", "invalid_grant", "message", "PKCE verification failed"));
        }
        return issue(member(grant[0]));
    }

    private Token issue(JsonObject m) {
        Token t = new Token();
        t.access = id("at");
        t.refresh = id("rt");
        t.idToken = id("idt");
        t.user = s(m, "username");
        t.expires = System.currentTimeMillis() + mLifetime * 1000;
        mTokens.put(t.access, t);
        mRefresh.put(t.refresh, t);
        return t;
    }

    private Token refresh(String refreshToken) {
        Token old = mRefresh.get(refreshToken);
        if (old == null) throw new Http(400, obj("error", "invalid_grant", "message", "invalid_grant"));
        revoke(old);
        return issue(member(old.user));
    }

    private void revoke(Token t) {
        mTokens.remove(t.access);
        mRefresh.remove(t.refresh);
    }

    // ---- Callers and their accounts ----

    /** The members whose tokens the request carries: 401 for an unknown or expired token, or none. */
    private List<JsonObject> callers(Req r) {
        List<JsonObject> out = new ArrayList<>();
        String bearer = r.h("Authorization").replaceFirst("(?i)^Bearer\\s*", "");
        for (String access : new String[]{r.h("Access-Token-Host"), r.h("Access-Token-Archtics"), bearer, r.h("access-token-sportxr")}) {
            if (access.isEmpty()) continue;
            Token t = mTokens.get(access);
            if (t == null || t.expires < System.currentTimeMillis()) throw new Http(401, error(401, 401, "Unknown or expired access token"));
            if (!out.contains(member(t.user))) out.add(member(t.user));
        }
        if (out.isEmpty()) throw new Http(401, error(401, 401, "No access token"));
        return out;
    }

    /** The account each caller acts for: a team member's Member-Id picks one of its related accounts. */
    private Set<String> accounts(Req r) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonObject m : callers(r)) out.add(account(r, m));
        return out;
    }

    private String account(Req r, JsonObject m) {
        String own = s(details(m), "member_id"), selected = r.h("Member-Id");
        if (isHost(m) || selected.isEmpty() || selected.equals(own)) return own;
        if (accountsOf(m).contains(selected)) return selected;
        throw new Http(400, error(400, 400, "Member-Id fails the session integrity check"));
    }

    private Set<String> accountsOf(JsonObject m) {
        Set<String> out = new LinkedHashSet<>();
        if (m == null) return out;
        out.add(s(details(m), "member_id"));
        if (details(m).has("member_related_accounts")) {
            details(m).getAsJsonArray("member_related_accounts").forEach(a -> out.add(s(a.getAsJsonObject(), "member_id")));
        }
        return out;
    }

    private JsonObject caller(Req r) { return callers(r).get(0); }

    private JsonObject accountDetails(Req r) {
        List<JsonObject> callers = callers(r);
        Token t = mTokens.getOrDefault(r.h("Access-Token-Archtics"), mTokens.get(r.h("Access-Token-Host")));
        JsonObject m = t != null ? member(t.user) : callers.get(0);
        JsonObject d = details(m).deepCopy();
        if (isHost(m)) {
            JsonObject out = obj("hostMember", d);
            if (!r.h("access-token-sportxr").isEmpty()) {
                out.add("sportXrMember", obj("id", s(d, "member_id"), "firstName", s(d, "first_name"), "lastName", s(d, "last_name"),
                        "email", s(d, "email"), "postalCode", s(d, "postal_code"), "country", d.getAsJsonObject("country").get("standard")));
            }
            return out;
        }
        String current = account(r, m);
        d.addProperty("member_id", current);
        d.getAsJsonArray("member_related_accounts").forEach(a -> a.getAsJsonObject().addProperty("is_current",
                s(a.getAsJsonObject(), "member_id").equals(current)));
        return obj("archticsMember", d);
    }

    private JsonElement acceptTerms(Req r) {
        JsonObject d = details(caller(r));
        if (!s(mTerms, "version").equals(r.q("version"))) throw new Http(400, error(400, 400, "Unknown terms of use version"));
        d.addProperty("terms_of_use_version", r.q("version"));
        d.addProperty("is_terms_of_use_acceptance_required", false);
        return obj("accepted", r.q("version"));
    }

    // ---- Events and tickets ----

    private JsonObject events(Req r) {
        List<JsonObject> mine = ofAccounts(mTickets, "owner", accounts(r));
        Set<String> ids = mine.stream().map(t -> s(t, "event_id")).collect(Collectors.toSet());
        List<JsonObject> events = mEvents.stream().filter(e -> ids.contains(eventId(e))).map(e -> eventView(e, mine)).collect(Collectors.toList());
        return obj("events", events, "alert_messages", new JsonArray(), "_links", obj("self", obj("href", r.x.getRequestURI().toString())));
    }

    private JsonObject eventView(JsonObject event, List<JsonObject> mine) {
        if (event == null) throw new Http(404, error(404, 404, "Unknown event"));
        JsonObject v = event.deepCopy();
        String id = eventId(event);
        List<JsonObject> ts = mine.stream().filter(t -> s(t, "event_id").equals(id)).collect(Collectors.toList());
        v.addProperty("count_ticket", ts.size());
        v.addProperty("ticket_count", ts.size());
        v.addProperty("count_transfer", count(ts, "transfer_status", PENDING));
        v.addProperty("count_transfer-complete", count(ts, "transfer_status", COMPLETE));
        v.addProperty("count_resale", count(ts, "posting_status", "POSTED"));
        v.addProperty("count_resale_sold", count(ts, "posting_status", "SOLD"));
        v.addProperty("canBeTransfered", String.valueOf(count(ts, "transfer_status", AVAILABLE) > 0));
        v.addProperty("canBeSold", String.valueOf(count(ts, "posting_status", AVAILABLE) > 0));
        if (b(event, "host_event")) {
            List<String> orders = ts.stream().map(t -> s(t, "order_id")).distinct().collect(Collectors.toList());
            v.add("host_order_ids", GSON.toJsonTree(orders));
            v.add("host_orders", GSON.toJsonTree(orders.stream().map(o -> obj("order_id", o, "display_order_id", o, "legacy_order_id", o,
                    "encoded_order_id", Base64.getEncoder().encodeToString(o.getBytes(StandardCharsets.UTF_8)), "order_status", "ACTIVE"))
                    .collect(Collectors.toList())));
        }
        return v;
    }

    /** The tickets of an event (or of all events for a null or "0" id), narrowed to the listed orders and events. */
    private JsonObject ticketsBody(Req r, String eventId) {
        List<String> orders = r.ids("orderIds[]"), events = r.ids("eventIds[]");
        List<JsonObject> ts = ofAccounts(mTickets, "owner", accounts(r)).stream()
                .filter(t -> eventId == null || eventId.isEmpty() || (eventId.equals("0") ? b(t, "is_host_ticket") : s(t, "event_id").equals(eventId)))
                .filter(t -> orders.isEmpty() && events.isEmpty() || (b(t, "is_host_ticket") ? orders.contains(s(t, "order_id")) : events.contains(s(t, "event_id"))))
                .collect(Collectors.toList());
        return obj("tickets", ts.stream().map(t -> ticketView(t, r)).collect(Collectors.toList()), "failed", new JsonArray(),
                "host_polling_order_ids", new JsonArray(), "voided_orders", new JsonArray(), "alert_messages", new JsonArray());
    }

    /** Barcode V2: the delivery data of the tickets listed in an earlier tickets answer. */
    private JsonObject deliveries(Req r) {
        Set<String> ids = new HashSet<>();
        r.obj().getAsJsonArray("tickets").forEach(t -> ids.add(s(t.getAsJsonObject(), "ticket_id")));
        List<JsonObject> ts = ofAccounts(mTickets, "owner", accounts(r)).stream().filter(t -> ids.contains(s(t, "ticket_id"))).collect(Collectors.toList());
        return obj("tickets", ts.stream().map(t -> ticketView(t, r)).collect(Collectors.toList()), "failed", new JsonArray(),
                "host_polling_order_ids", new JsonArray(), "voided_orders", new JsonArray(), "alert_messages", new JsonArray());
    }

    private JsonElement ticketInfo(Req r) {
        List<String> ids = r.ids("ticketIds[]");
        return GSON.toJsonTree(ofAccounts(mTickets, "owner", accounts(r)).stream()
                .filter(t -> s(t, "event_id").equals(r.g[1]) && ids.contains(s(t, "ticket_id")))
                .map(t -> obj("event_id", s(t, "event_id"), "ticket_id", s(t, "ticket_id"),
                        "price_codes", List.of(s(t, "ticket_price").isEmpty() ? "STD" : "STD-" + (int) d(t, "ticket_price"))))
                .collect(Collectors.toList()));
    }

    private JsonObject ticketView(JsonObject t, Req r) {
        JsonObject v = t.deepCopy(), event = event(s(t, "event_id"));
        for (String internal : new String[]{"owner", "barcode", "segment_type", "third_party", "wallet_pass"}) v.remove(internal);
        String id = s(t, "ticket_id"), segment = s(t, "segment_type").isEmpty() ? "BARCODE" : s(t, "segment_type");
        v.addProperty("event_name", s(event, "name"));
        v.addProperty("event_code", s(event, "event_code"));
        if (!t.has("order_status")) v.addProperty("order_status", "ACTIVE");
        if (b(t, "is_host_ticket")) {
            v.addProperty("seat_transfer_id", id);
            v.addProperty("seat_posting_id", id);
        }
        v.add("ticket_price_breakdown", GSON.toJsonTree(List.of(obj("currency", "USD", "amount", d(t, "ticket_price"), "type", "FACE_VALUE", "description", "Face value"))));
        v.add("delivery", obj("barcode", s(t, "barcode"), "segment_type", segment, "type", "MOBILE", "status", s(t, "render_status"),
                "secure_token", segment.contains("ROTATING") ? "totp:" + hex(sha1(s(t, "barcode"))) + ":15:" + s(t, "barcode") : null,
                "otp_message", segment.contains("ROTATING") ? s(t, "barcode") : null,
                "third_party_url", b(t, "third_party") ? r.base() + "/files/" + id + ".pdf?key=" + hex(sha1(s(t, "barcode"))) : null,
                "pass_data", obj("presenceEnabled", true, "android", obj("jwt", b(t, "wallet_pass") ? walletPass(t) : null, "addedToWallet", false))));
        JsonObject transfer = byId(mTransfers, "transfer_id", s(t, "transfer_id"));
        if (transfer != null) {
            v.add("transfer", transferView(transfer));
            v.add("recipient", transfer.get("recipient"));
        }
        JsonObject posting = byId(mPostings, "posting_id", s(t, "posting_id"));
        if (posting != null) v.add("posting", postingItem(posting));
        return v;
    }

    /** A ticket that a test flags wallet_pass gets an unsigned save-to-wallet JWT naming the ticket and its barcode. */
    private static String walletPass(JsonObject t) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject ticket = obj("id", s(t, "ticket_id"), "barcode", obj("type", "PDF_417", "value", s(t, "barcode")));
        // The token is unsigned ("alg" none). Google Wallet accepts a save-to-wallet JWT only when
        // it is signed with the issuer's RS256 key. So this pass serves only for reading its
        // payload and cannot be saved to a real wallet.
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(obj("typ", "savetowallet", "payload", obj("eventTicketObjects", List.of(ticket))).toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private Object pdf(Req r) {
        JsonObject t = byId(mTickets, "ticket_id", r.g[1]);
        if (t == null || !b(t, "third_party") || !r.q("key").equals(hex(sha1(s(t, "barcode"))))) throw new Http(404, error(404, 404, "No printable ticket " + r.g[1]));
        String text = s(event(s(t, "event_id")), "name") + "  Section " + s(t, "section_label") + " Row " + s(t, "row_label")
                + " Seat " + s(t, "seat_label") + "  " + s(t, "barcode");
        String stream = "BT /F1 12 Tf 40 760 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new Reply(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ---- Transfers and invites ----

    private JsonElement initiateTransfer(Req r, boolean mfa) {
        if (mfa) checkDvt(r);
        Set<String> accounts = accounts(r);
        JsonObject b = r.obj();
        checkPermission(r, "can_transfer", 33, "Transfers are disabled for this account");
        Set<String> ids = new LinkedHashSet<>(strings(b, "seat_transfer_ids"));
        ids.addAll(strings(b, "ticket_ids"));
        List<JsonObject> ts = ownedTickets(accounts, ids);
        JsonObject recipient = b.getAsJsonObject("recipient");
        if (recipient == null || s(recipient, "email").isEmpty()) throw new Http(400, error(400, 400, "A recipient email is required"));
        for (JsonObject t : ts) {
            if (!AVAILABLE.equals(s(t, "transfer_status"))) throw new Http(400, error(400, 400, "Ticket " + s(t, "ticket_id") + " can't be transferred"));
        }
        JsonObject sender = caller(r);
        JsonObject transfer = obj("transfer_id", id("TR"), "status", PENDING, "sender", s(ts.get(0), "owner"),
                "sender_email", s(details(sender), "email"), "sender_type", s(sender, "service"), "recipient", recipient,
                "note", s(b, "note"), "ticket_ids", ids, "event_id", s(ts.get(0), "event_id"), "order_id", r.q("orderId"),
                "transfer_date", now(0), "expiration_date", now(14));
        mTransfers.add(transfer);
        for (JsonObject t : ts) {
            t.addProperty("transfer_status", PENDING);
            t.addProperty("render_status", NOT_AVAILABLE);
            t.addProperty("transfer_id", s(transfer, "transfer_id"));
        }
        return obj("transfer_url", r.base() + "/transfer/accept?token=" + s(transfer, "transfer_id"));
    }

    private JsonElement transferList(Req r) {
        Set<String> accounts = accounts(r);
        String eventId = r.q("eventId");
        List<String> orders = r.ids("orderIds[]");
        return GSON.toJsonTree(mTransfers.stream().filter(tr -> accounts.contains(s(tr, "sender")) && !s(tr, "status").equals("CANCELED"))
                .filter(tr -> eventId.isEmpty() ? orders.isEmpty() || orders.contains(s(tr, "order_id")) : eventId.equals(s(tr, "event_id")))
                .map(this::transferView).collect(Collectors.toList()));
    }

    private JsonObject transferView(JsonObject transfer) {
        List<JsonObject> ts = mTickets.stream().filter(t -> strings(transfer, "ticket_ids").contains(s(t, "ticket_id"))).collect(Collectors.toList());
        // A transfer's details name its status "pending" or "complete" (the SDK's DETAIL_STATUS_*), unlike a ticket's transfer_status.
        String status = s(transfer, "status").replace("TRANSFER ", "").toLowerCase(Locale.ROOT);
        return obj("transfer_id", s(transfer, "transfer_id"), "status", status, "expiration_date", s(transfer, "expiration_date"),
                "transfer_date", s(transfer, "transfer_date"), "ticket_count", ts.size(), "recipient", transfer.get("recipient"),
                "tickets", ts.stream().map(t -> obj("event_id", s(t, "event_id"), "event_name", s(event(s(t, "event_id")), "name"),
                        "seat_id", s(t, "ticket_id"), "seat_label", s(t, "seat_label"), "section_label", s(t, "section_label"),
                        "row_label", s(t, "row_label"), "ticket_price", (int) d(t, "ticket_price"), "is_host_ticket", b(t, "is_host_ticket"),
                        "order_id", s(t, "order_id"))).collect(Collectors.toList()));
    }

    private JsonElement cancelTransfer(Req r, String transferId) {
        JsonObject transfer = byId(mTransfers, "transfer_id", transferId);
        if (transfer == null || !accounts(r).contains(s(transfer, "sender"))) throw new Http(404, error(404, 404, "Unknown transfer"));
        if (!PENDING.equals(s(transfer, "status"))) throw new Http(400, error(400, 400, "The transfer is no longer pending"));
        transfer.addProperty("status", "CANCELED");
        for (JsonObject t : ticketsOf(transfer)) {
            t.addProperty("transfer_status", AVAILABLE);
            t.addProperty("render_status", AVAILABLE);
            t.remove("transfer_id");
        }
        String at = now(0);
        return obj("wait", 0, "polling_url", "", "polling_link", null, "job_guid", UUID.randomUUID().toString(), "job_type", "CANCEL_TRANSFER",
                "current_status", "COMPLETED", "last_updated", at, "completed", true, "succeeded", true, "failed", false,
                "inconsistent_state", false, "status_records", List.of(obj("status", "COMPLETED", "timestamp", at, "succeeded", true, "failed", false)));
    }

    private JsonElement acceptTransfer(Req r) {
        JsonObject b = r.obj();
        if (!b.has("accept_transfer") || !b.get("accept_transfer").getAsBoolean()) throw new Http(400, error(400, 400, "accept_transfer must be true"));
        JsonObject m = caller(r), transfer = byId(mTransfers, "transfer_id", r.g[1]);
        return accept(invitesOf(m).contains(transfer) ? transfer : null, account(r, m));
    }

    private JsonElement acceptInvite(Req r, String inviteId) {
        if (!"accepted".equals(s(r.obj(), "status"))) throw new Http(400, error(400, 400, "status must be accepted"));
        JsonObject m = caller(r);
        JsonObject transfer = invitesOf(m).stream().filter(tr -> s(tr, "transfer_id").equals(inviteId)).findFirst().orElse(null);
        accept(transfer, account(r, m));
        return obj("id", inviteId, "status", "ACCEPTED");
    }

    /** Hands a pending transfer (one of the caller's invites) over: the recipient gets reissued tickets, the sender's show complete. */
    private JsonObject accept(JsonObject transfer, String account) {
        if (transfer == null || !PENDING.equals(s(transfer, "status"))) throw new Http(404, error(404, 404, "No pending transfer"));
        if (s(transfer, "sender").equals(account)) throw new Http(400, error(400, 400, "A transfer can't be accepted by its sender"));
        for (JsonObject t : ticketsOf(transfer)) {
            JsonObject received = t.deepCopy();
            t.addProperty("transfer_status", COMPLETE);
            received.addProperty("ticket_id", s(t, "ticket_id") + "-" + account);
            received.addProperty("owner", account);
            received.addProperty("barcode", String.format("%012d", Math.abs(mRandom.nextLong()) % 1_000_000_000_000L));
            received.addProperty("transfer_status", AVAILABLE);
            received.addProperty("render_status", AVAILABLE);
            received.remove("transfer_id");
            mTickets.add(received);
        }
        transfer.addProperty("status", COMPLETE);
        transfer.addProperty("accepted_by", account);
        return obj("transfer_id", s(transfer, "transfer_id"), "status", COMPLETE);
    }

    private List<JsonObject> invitesOf(JsonObject m) {
        String email = m == null ? "" : s(details(m), "email");
        return mTransfers.stream().filter(tr -> PENDING.equals(s(tr, "status"))
                && email.equalsIgnoreCase(s(tr.getAsJsonObject("recipient"), "email"))).collect(Collectors.toList());
    }

    private List<JsonObject> inviteViews(Req r) {
        return invitesOf(caller(r)).stream().map(tr -> obj("id", s(tr, "transfer_id"), "status", "PENDING", "note", s(tr, "note"),
                "creationDatetime", s(tr, "transfer_date"), "expirationDatetime", s(tr, "expiration_date"),
                "sender", obj("email", s(tr, "sender_email"), "memberType", s(tr, "sender_type")),
                "events", List.of(obj("id", s(tr, "event_id"))))).collect(Collectors.toList());
    }

    // ---- Postings ----

    private JsonElement postingList(Req r) {
        Set<String> accounts = accounts(r);
        checkLink(r);
        checkPermission(r, "can_resale", 32, "Resale is disabled for this account");
        String eventId = r.q("event_id");
        List<String> orders = r.ids("order_ids[]");
        return GSON.toJsonTree(ofAccounts(mPostings, "owner", accounts).stream()
                .filter(p -> eventId.isEmpty() ? orders.contains(s(p, "order_id")) : eventId.equals(s(p, "event_id")))
                .map(this::postingItem).collect(Collectors.toList()));
    }

    private JsonElement policy(Req r) {
        Set<String> accounts = accounts(r);
        checkLink(r);
        List<String> ids = r.ids("seat_posting_ids[]");
        boolean host = !ids.isEmpty();
        if (!host) ids = r.ids("ticket_ids[]");
        List<JsonObject> ts = ownedTickets(accounts, ids);
        JsonArray out = new JsonArray();
        JsonObject owner = caller(r);
        if (host) {
            for (JsonObject t : ts) {
                double face = d(t, "ticket_price");
                out.add(obj("is_host", true, "is_archtics", false, "event_id", s(t, "event_id"), "seat_posting_id", s(t, "ticket_id"),
                        "posting_policy", obj("minimum_price", money(face * 0.5, null), "maximum_price", money(face * 3, null),
                                "minimum_listing_price", money(face * 0.5 / (1 - SELLER_FEE), null),
                                "maximum_listing_price", money(face * 3 / (1 - SELLER_FEE), null), "sellerFee", money(face * SELLER_FEE, null)),
                        "deposit_account", walletView(owner, "achAccounts", false), "debit_deposit_account", walletView(owner, "debitCards", false),
                        "debit_deposit_account_disabled", false, "credit_cards", walletItems(owner, "creditCards"),
                        "refund_account", walletView(owner, "creditCards", true), "clawback_option", walletView(owner, "creditCards", true)));
            }
        } else if (!ts.isEmpty()) {
            double face = ts.stream().mapToDouble(t -> d(t, "ticket_price")).max().orElse(0);
            out.add(obj("allowed_payout_methods", List.of("bank_account", "check"), "is_host", false, "is_archtics", true, "ticket_ids", ids,
                    "expiration_cutoff", 24, "seat_descriptions", new JsonArray(), "market_sell_price", cents(face),
                    "posting_policy", obj("minimum_price", cents(face * 0.5), "maximum_price", cents(face * 3),
                            // A fan-to-fan exchange event sells at face value only.
                            "fixed_listing_price", b(event(s(ts.get(0), "event_id")), "f2f_exchange_enabled") ? cents(face) : null,
                            "minimum_listing_price", cents(face * 0.5 * (1 + BUYER_FEE)), "maximum_listing_price", cents(face * 3 * (1 + BUYER_FEE)),
                            "pricing_methods", List.of("PER_TICKET"), "price_formula", obj("addend", 0, "multiplier", 1 + BUYER_FEE, "rounding_strategy", "NONE")),
                    "deposit_account", walletView(owner, "achAccounts", false)));
        }
        return out;
    }

    /** What the seller is paid for a listing price, after the seller fee. */
    private JsonElement paidPrice(Req r) {
        accounts(r);
        return cents(Double.parseDouble(r.q("listingPrice")) * (1 - SELLER_FEE));
    }

    /** 002's price call: the listing price a buyer sees for a payout, with the buyer fees. */
    private JsonElement listingPrice(Req r) {
        accounts(r);
        String currency = r.q("currency").isEmpty() ? "USD" : r.q("currency");
        double listing = Double.parseDouble(r.q("amount")) / (1 - SELLER_FEE), fees = listing * BUYER_FEE;
        return obj("total", money(listing + fees, currency), "listing_price", money(listing, currency), "buyer_fees", money(fees, currency),
                "tax", money(0, currency));
    }

    private JsonElement createPosting(Req r, boolean mfa) {
        if (mfa) checkDvt(r);
        Set<String> accounts = accounts(r);
        checkLink(r);
        checkPermission(r, "can_resale", 32, "Resale is disabled for this account");
        JsonObject b = r.obj();
        boolean host = b.has("seat_posting_ids");
        Set<String> ids = new LinkedHashSet<>(strings(b, host ? "seat_posting_ids" : "ticket_ids"));
        if (b.has("sections")) {
            b.getAsJsonArray("sections").forEach(sec -> sec.getAsJsonObject().getAsJsonArray("rows").forEach(row ->
                    row.getAsJsonObject().getAsJsonArray("tickets").forEach(t -> ids.add(s(t.getAsJsonObject(), "ticket_id")))));
        }
        List<JsonObject> ts = ownedTickets(accounts, ids);
        for (JsonObject t : ts) {
            if (!AVAILABLE.equals(s(t, "posting_status"))) throw new Http(400, error(400, 400, "Ticket " + s(t, "ticket_id") + " can't be sold"));
        }
        JsonObject posting = obj("posting_id", id("P"), "owner", s(ts.get(0), "owner"), "event_id", s(ts.get(0), "event_id"),
                "order_id", s(ts.get(0), "order_id"), "ticket_ids", ids, "status", "POSTED", "host", host, "add_datetime", now(0));
        price(posting, b, ts);
        mPostings.add(posting);
        for (JsonObject t : ts) {
            t.addProperty("posting_status", "POSTED");
            t.addProperty("render_status", NOT_AVAILABLE);
            t.addProperty("posting_id", s(posting, "posting_id"));
        }
        return postingResponse(posting);
    }

    private JsonElement editPosting(Req r, boolean mfa, String postingId) {
        if (mfa) checkDvt(r);
        JsonObject posting = ownedPosting(r, postingId);
        price(posting, r.obj(), ticketsOf(posting));
        return postingResponse(posting);
    }

    private JsonElement cancelPosting(Req r, String postingId) {
        JsonObject posting = ownedPosting(r, postingId);
        mPostings.remove(posting);
        for (JsonObject t : ticketsOf(posting)) {
            t.addProperty("posting_status", AVAILABLE);
            t.addProperty("render_status", AVAILABLE);
            t.remove("posting_id");
        }
        return obj("posting_id", postingId, "status", "CANCELED");
    }

    private JsonObject ownedPosting(Req r, String postingId) {
        JsonObject posting = byId(mPostings, "posting_id", postingId);
        if (posting == null || !accounts(r).contains(s(posting, "owner"))) throw new Http(404, error(404, 404, "Unknown posting"));
        return posting;
    }

    /** Sets a posting's payout price (and the Archtics listing terms) from a request body, within the policy's limits. */
    private void price(JsonObject posting, JsonObject b, List<JsonObject> ts) {
        JsonObject payout = b.getAsJsonObject("payout_price");
        double amount = payout == null || !payout.has("amount") ? 0 : payout.get("amount").getAsDouble();
        double face = ts.stream().mapToDouble(t -> d(t, "ticket_price")).max().orElse(0);
        if (amount <= 0 || amount < face * 0.5 - 0.005 || amount > face * 3 + 0.005) {
            throw new Http(400, error(400, 400, String.format(Locale.US, "The price must be between %.2f and %.2f", face * 0.5, face * 3)));
        }
        posting.addProperty("amount", amount);
        posting.addProperty("currency", s(payout, "currency").isEmpty() ? "USD" : s(payout, "currency"));
        for (String k : new String[]{"payout_method", "pricing_model", "expiration_offset", "is_allow_splits", "seat_descriptions"}) {
            if (b.has(k)) posting.add(k, b.get(k));
        }
    }

    private JsonObject postingResponse(JsonObject p) {
        String currency = s(p, "currency");
        double amount = d(p, "amount"), listing = amount / (1 - SELLER_FEE);
        if (!b(p, "host")) {
            return obj("archticsPosting", obj("posting_id", s(p, "posting_id"), "payout_method", s(p, "payout_method"),
                    "pricing_model", s(p, "pricing_model"), "is_allow_splits", b(p, "is_allow_splits"), "expiration_offset", (int) d(p, "expiration_offset"),
                    "payout_price", obj("currency", currency, "value", Math.round(amount * 100), "valueDollars", String.format(Locale.US, "%.2f", amount)),
                    "status", s(p, "status"), "ticket_ids", p.get("ticket_ids")));
        }
        List<JsonObject> ts = ticketsOf(p);
        JsonObject owner = mMembers.stream().filter(m -> accountsOf(m).contains(s(p, "owner"))).findFirst().orElse(null);
        List<JsonObject> items = new ArrayList<>();
        for (int i = 0; i < ts.size(); i++) {
            JsonObject t = ts.get(i);
            items.add(obj("section", s(t, "section_label"), "row", s(t, "row_label"), "seat", s(t, "seat_label"), "seat_index", i,
                    "barcode", s(t, "barcode"), "original_value", money(d(t, "ticket_price"), currency), "last_sold_value", money(d(t, "ticket_price"), currency)));
        }
        return obj("hostPosting", obj("id", s(p, "posting_id"), "posting_status", s(p, "status"), "event_id", s(p, "event_id"),
                "order_id", s(p, "order_id"), "order_src", "HOST", "quantity", ts.size(), "seller_payout", money(amount, currency),
                "seller_fee", money(listing - amount, currency), "price", money(listing, currency), "buyer_cost", money(listing * (1 + BUYER_FEE), currency),
                "creation_date", s(p, "add_datetime"), "posting_items", items, "payout_option", walletView(owner, "achAccounts", false),
                "debit_payout_option_disabled", false, "debit_payout_option", walletView(owner, "debitCards", false),
                "clawback_option", walletView(owner, "creditCards", true)));
    }

    private JsonObject postingItem(JsonObject p) {
        String currency = s(p, "currency");
        double amount = d(p, "amount"), listing = amount / (1 - SELLER_FEE);
        List<JsonObject> ts = ticketsOf(p);
        JsonObject event = event(s(p, "event_id"));
        Map<String, Map<String, List<JsonObject>>> seats = new LinkedHashMap<>();
        ts.forEach(t -> seats.computeIfAbsent(s(t, "section_label"), k -> new LinkedHashMap<>())
                .computeIfAbsent(s(t, "row_label"), k -> new ArrayList<>()).add(t));
        List<JsonObject> sections = seats.entrySet().stream().map(sec -> obj("section_label", sec.getKey(), "section_name", sec.getKey(),
                "formatted_section_name", "Section " + sec.getKey(), "rows", sec.getValue().entrySet().stream().map(row -> obj("row_label", row.getKey(),
                        "row_name", row.getKey(), "formatted_row_name", "Row " + row.getKey(), "tickets", row.getValue().stream().map(t ->
                                obj("seat_label", s(t, "seat_label"), "entry_gate", s(t, "entry_gate"), "ticket_id", s(t, "ticket_id"),
                                        "ticket_price", (int) d(t, "ticket_price"), "is_host_ticket", b(t, "is_host_ticket")))
                                .collect(Collectors.toList()))).collect(Collectors.toList()))).collect(Collectors.toList());
        return obj("posting_id", s(p, "posting_id"), "status", s(p, "status"), "add_datetime", s(p, "add_datetime"), "is_host", b(p, "host"),
                "is_archtics", !b(p, "host"), "payout_method", s(p, "payout_method"), "pricing_model", s(p, "pricing_model"),
                "expiration_offset", s(p, "expiration_offset"), "is_allow_splits", b(p, "is_allow_splits"),
                "payout_price", money(amount, currency), "fee_price", money(listing - amount, currency),
                "buyer_price", money(listing * (1 + BUYER_FEE), currency), "ticket_price", money(listing, currency),
                "seat_descriptions", p.has("seat_descriptions") ? p.get("seat_descriptions") : new JsonArray(), "sections", sections,
                "event", obj("name", s(event, "name"), "host_event", b(event, "host_event"), "archtics_event_id", b(event, "host_event") ? "" : s(event, "event_id"),
                        "ticket_count", ts.size(), "_large", false, "description", s(event, "description"), "archtics_event_code", s(event, "archtics_event_code"),
                        "event_date", event.get("event_date"), "venue", event.get("venue"), "event_type_name", s(event, "event_type_name"),
                        "event_image", event.get("event_image")),
                "tickets", ts.stream().map(t -> obj("event_id", s(t, "event_id"), "ticket_id", s(t, "ticket_id"), "section_label", s(t, "section_label"),
                        "row_label", s(t, "row_label"), "seat_label", s(t, "seat_label"), "entry_gate", s(t, "entry_gate"), "ticket_type", s(t, "ticket_type"),
                        "ticket_price", d(t, "ticket_price"), "transfer_status", s(t, "transfer_status"), "posting_status", s(t, "posting_status"),
                        "render_status", s(t, "render_status"), "event_code", s(event, "event_code"), "event_name", s(event, "name"),
                        "is_host_ticket", b(t, "is_host_ticket"), "order_id", s(t, "order_id"), "barcode_url", "", "barcode", s(t, "barcode"),
                        "posting_id", s(p, "posting_id"), "seat_posting_id", s(t, "ticket_id"))).collect(Collectors.toList()));
    }

    private JsonElement sellerProfile(Req r) {
        JsonObject m = caller(r);
        if (r.method.equals("GET")) {
            // No profile yet: one with every field empty, which the SDK offers to fill in and then creates.
            return mProfiles.getOrDefault(s(m, "username"), obj("first_name", "", "last_name", "", "address", obj("line_1", "", "line_2", "",
                    "city", "", "region", "", "postal_code", "", "country", "", "mobile_phone", "", "home_phone", "")));
        }
        if (r.method.equals("PUT") != mProfiles.containsKey(s(m, "username"))) {
            throw new Http(400, error(400, 400, r.method.equals("PUT") ? "No seller profile to update" : "The seller profile exists"));
        }
        mProfiles.put(s(m, "username"), r.obj());
        return r.obj();
    }

    /** Account-link verification: GET sends a new code, POST checks it (5000 for a wrong one). */
    private JsonElement accountLink(Req r) {
        JsonObject m = caller(r);
        if (r.method.equals("GET")) {
            mLastCode.put(s(m, "username"), digits(6));
            return obj("sent", true, "email", s(details(m), "email"));
        }
        if (!s(r.obj(), "validation_code").equals(mLastCode.get(s(m, "username")))) throw new Http(400, error(400, 5000, "Wrong validation code"));
        mLastCode.remove(s(m, "username"));
        m.addProperty("account_link_required", false);
        return obj("linked", true);
    }

    private void checkLink(Req r) {
        for (JsonObject m : callers(r)) {
            if (b(m, "account_link_required")) throw new Http(400, error(400, 5001, "The account must be linked first"));
        }
    }

    private void checkPermission(Req r, String permission, int code, String message) {
        for (JsonObject m : callers(r)) {
            if (!isHost(m) && !b(details(m), permission)) throw new Http(403, error(403, code, message));
        }
    }

    // ---- Payment accounts ----

    private JsonElement saveWalletItem(Req r, String kind, String walletId) throws Exception {
        JsonObject m = caller(r), b = r.obj();
        String owner = account(r, m);
        JsonObject item = walletId == null ? obj("id", id("W"), "owner", owner, "kind", kind) : byId(mWallet, "id", walletId);
        if (item == null || !owner.equals(s(item, "owner"))) throw new Http(404, paymentError(404, "Unknown wallet item", null));
        String encrypted = s(b, "encrypted_card_number").isEmpty() ? s(b, "encrypted_account_number") : s(b, "encrypted_card_number");
        if (!encrypted.isEmpty()) {
            if (!"cert-1".equals(s(b, "encryption_certificate_id"))) throw new Http(400, paymentError(400, "Unknown certificate", "encryption_certificate_id"));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mPaymentKeys.getPrivate());
            String number = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8).substring(16);
            if (!number.matches("\\d{4,19}")) throw new Http(400, paymentError(400, "Invalid account number", "number"));
            item.addProperty("last_digits", number.substring(number.length() - 4));
        } else if (walletId == null && s(b, "last_digits").isEmpty()) {
            throw new Http(400, paymentError(400, "An account number is required", "encrypted_card_number"));
        }
        if (b.has("expire_year") && !kind.equals("achAccounts")) {
            int year = b.get("expire_year").getAsInt(), month = b.has("expire_month") ? b.get("expire_month").getAsInt() : 12;
                ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC);
                if (year < 100) year += 2000;
            if (year * 12 + month < today.getYear() * 12 + today.getMonthValue()) throw new Http(400, paymentError(400, "The card has expired", "expire_year"));
        }
        if (b(b, "is_clawback")) mWallet.stream().filter(w -> owner.equals(s(w, "owner"))).forEach(w -> w.addProperty("is_clawback", false));
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (!e.getKey().startsWith("encrypted") && !e.getKey().equals("account_number")) item.add(e.getKey(), e.getValue());
        }
        if (walletId == null) mWallet.add(item);
        return obj("wallet_item_id", s(item, "id"));
    }

    private JsonElement deleteWalletItem(Req r, String walletId) {
        String owner = account(r, caller(r));
        JsonObject item = byId(mWallet, "id", walletId);
        if (item == null || !owner.equals(s(item, "owner"))) throw new Http(404, paymentError(404, "Unknown wallet item", null));
        mWallet.remove(item);
        return obj("wallet_item_id", walletId, "deleted", true);
    }

    private List<JsonObject> walletItems(JsonObject m, String kind) {
        return ofAccounts(mWallet, "owner", accountsOf(m)).stream().filter(w -> kind.equals(s(w, "kind"))).map(w -> {
            JsonObject v = w.deepCopy();
            v.remove("owner");
            v.remove("kind");
            v.addProperty("billing_id", s(w, "id"));
            if (kind.equals("debitCards")) {
                v.addProperty("card_holder_name", (s(w, "first_name") + " " + s(w, "last_name")).trim());
                v.add("expiry_month", w.get("expire_month"));
                v.add("expiry_year", w.get("expire_year"));
            }
            if (kind.equals("achAccounts")) {
                v.addProperty("validated", true);
                v.addProperty("currency", "USD");
            }
            return v;
        }).collect(Collectors.toList());
    }

    /** The newest item of a kind (refund: the newest clawback card), or null. */
    private JsonObject walletView(JsonObject m, String kind, boolean clawback) {
        List<JsonObject> items = walletItems(m, kind);
        Collections.reverse(items);
        return items.stream().filter(w -> !clawback || b(w, "is_clawback")).findFirst().orElse(null);
    }

    private JsonElement walletToken(Req r) {
        String token = id("fw");
        mWalletTokens.put(token, s(caller(r), "username"));
        return obj("token", token);
    }

    /** The fan wallet page: the member's stored cards, each a choice that goes back to the SDK's bridge. */
    private Object fanWalletPage(Req r) {
        JsonObject props = JsonParser.parseString(r.q("qprops").isEmpty() ? "{}" : r.q("qprops")).getAsJsonObject();
        String user = mWalletTokens.get(s(props, "authorization"));
        if (user == null) return new Reply(401, "text/html; charset=utf-8", "<html><body>Wallet session expired.</body></html>");
        StringBuilder html = new StringBuilder("<html><body><h3>Wallet</h3>");
        for (JsonObject w : walletItems(member(user), "creditCards")) {
            JsonObject a = w.getAsJsonObject("billing_address");
            JsonObject item = obj("address", obj("address", s(a, "line1"), "city", s(a, "city"), "postalCode", s(a, "postal_code"),
                    "state", s(a.getAsJsonObject("region"), "abbrev"), "country", s(a.getAsJsonObject("country"), "abbrev")), "fundingInfo", obj("cardholderName",
                    (s(w, "first_name") + " " + s(w, "last_name")).trim(), "expirationMonth", w.get("expire_month"), "expirationYear", w.get("expire_year"),
                    "fundingMethod", s(w, "type"), "fundingSource", "creditcard", "clawback", b(w, "is_clawback"), "lastFour", s(w, "last_digits"), "firstName", s(w, "first_name"),
                    "lastName", s(w, "last_name")), "nonce", s(w, "id"), "isNewWalletItem", false);
            html.append("<button onclick='Android.onGettingResult(true, JSON.stringify(").append(GSON.toJson(item).replace("'", "&#39;"))
                    .append("))'>").append(s(w, "type")).append(" •••• ").append(s(w, "last_digits")).append("</button><br>");
        }
        if (html.indexOf("<button") < 0) html.append("<script>Android.appViewOnNoContent()</script>");
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    /** A self-signed X.509 certificate for the payment key, so card numbers come encrypted to this server. */
    private byte[] certificate() throws Exception {
        byte[] sha256Rsa = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 0x0B}), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}), der(0x13, "Stand-in payment encryption".getBytes(StandardCharsets.US_ASCII)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 3_650L * 86_400_000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{2})), der(0x02, new byte[]{1}), sha256Rsa, name, validity, name,
                mPaymentKeys.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(mPaymentKeys.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign(), bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        return der(0x30, tbs, sha256Rsa, der(0x03, bits));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        out.write(tag);
        if (length < 128) {
            out.write(length);
        } else {
            int bytes = length < 256 ? 1 : 2;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) out.write(length >> (8 * i));
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    // ---- MFA ----

    /** Issues a client token for the MFA widget and "sends" the member a device code (see lastCode). */
    private JsonElement mfaClientToken(Req r) {
        JsonObject m = caller(r);
        String token = id("mfa"), code = digits(6);
        mMfa.put(token, new String[]{s(m, "username"), code, "0"});
        mLastCode.put(s(m, "username"), code);
        return obj("clientToken", token);
    }

    private JsonObject mfaVerify(String clientToken, String code) {
        String[] pending = mMfa.get(clientToken);
        if (pending == null) throw new Http(401, obj("type", "UNAUTHORIZED_USER_ERROR"));
        if (!pending[1].equals(code)) {
            pending[2] = String.valueOf(Integer.parseInt(pending[2]) + 1);
            if (Integer.parseInt(pending[2]) >= 3) mMfa.remove(clientToken);
            throw new Http(400, obj("type", Integer.parseInt(pending[2]) >= 3 ? "MAX_ATTEMPTS_ERROR" : "INVALID_CODE_ERROR"));
        }
        mMfa.remove(clientToken);
        String dvt = id("dvt");
        mDvts.put(dvt, pending[0]);
        return obj("verifiedDeviceToken", dvt);
    }

    /** A device-verification token must belong to the caller: 403 (INVALID_DVT) otherwise. */
    private void checkDvt(Req r) {
        String user = mDvts.get(r.h("x-tmx-dvt"));
        if (user == null || !user.equals(s(caller(r), "username"))) throw new Http(403, error(403, 403, "Invalid device verification token"));
    }

    private static final String MFA_ADAPTER = "var TMMFAAdapter={renderVerifyDevice:function(props,container){"
            + "var base=document.currentScript?document.currentScript.src.replace(/\\/mfa\\/tmmfaadapter\\.js.*$/,''):'';"
            + "return new Promise(function(resolve){container.innerHTML='<p>Enter the code we sent you</p><input id=\"mfacode\">"
            + "<button id=\"mfaok\">Verify</button><button id=\"mfacancel\">Cancel</button>';"
            + "document.getElementById('mfacancel').onclick=function(){props.onCancel&&props.onCancel();props.onClose&&props.onClose();};"
            + "document.getElementById('mfaok').onclick=function(){fetch(base+'/mfa/verify',{method:'POST',headers:{'Content-Type':'application/json'},"
            + "body:JSON.stringify({clientToken:props.clientToken,code:document.getElementById('mfacode').value})})"
            + ".then(function(r){return r.json().then(function(d){if(r.ok){props.onDeviceVerified(d);}else{props.onError(d);}});});};"
            + "resolve();});}};";

    // ---- Small helpers ----

    private List<JsonObject> ownedTickets(Set<String> accounts, Collection<String> ids) {
        List<JsonObject> ts = mTickets.stream().filter(t -> ids.contains(s(t, "ticket_id"))).collect(Collectors.toList());
        if (ids.isEmpty() || ts.size() != ids.size()) throw new Http(400, error(400, 400, "Unknown tickets " + ids));
        for (JsonObject t : ts) {
            if (!accounts.contains(s(t, "owner"))) throw new Http(403, error(403, 403, "Ticket " + s(t, "ticket_id") + " is not yours"));
        }
        return ts;
    }

    private List<JsonObject> ticketsOf(JsonObject transferOrPosting) {
        List<String> ids = strings(transferOrPosting, "ticket_ids");
        return mTickets.stream().filter(t -> ids.contains(s(t, "ticket_id"))).collect(Collectors.toList());
    }

    /** An event as the server holds it; a test may change it (e.g. set "f2f_exchange_enabled"). */
    public synchronized JsonObject event(String id) { return mEvents.stream().filter(e -> eventId(e).equals(id)).findFirst().orElse(null); }

    private static String eventId(JsonObject e) { return b(e, "host_event") ? s(e, "host_event_id") : s(e, "event_id"); }

    private static JsonObject details(JsonObject m) { return m.getAsJsonObject("details"); }

    private static boolean isHost(JsonObject m) { return "HOST".equals(s(m, "service")); }

    private static String secretOf(JsonObject m) { return hex(sha1(s(m, "username") + ":" + s(m, "hmacId"))); }

    private static List<JsonObject> ofAccounts(List<JsonObject> items, String field, Set<String> accounts) {
        return items.stream().filter(i -> accounts.contains(s(i, field))).collect(Collectors.toList());
    }

    private static JsonObject byId(List<JsonObject> items, String field, String id) {
        return id.isEmpty() ? null : items.stream().filter(i -> id.equals(s(i, field))).findFirst().orElse(null);
    }

    private static long count(List<JsonObject> ts, String field, String value) { return ts.stream().filter(t -> value.equals(s(t, field))).count(); }

    private static JsonObject error(int status, int code, String description) {
        return obj("status_code", status, "description", description,
                "errors", List.of(obj("error_code", code, "description", description, "fields", new JsonArray())));
    }

    private static JsonObject paymentError(int status, String message, String field) {
        return obj("error", obj("code", status, "http_code", status, "unique_id", UUID.randomUUID().toString(), "message", message,
                "validation_errors", field == null ? List.of() : List.of(obj("field", field, "message", message)),
                "severity", "ERROR", "timestamp", now(0)));
    }

    private static JsonObject money(double amount, String currency) {
        return obj("currency", currency == null ? "USD" : currency, "amount", String.format(Locale.US, "%.2f", amount));
    }

    private static JsonObject cents(double amount) {
        JsonObject p = money(amount, "USD");
        p.addProperty("amountInCents", Math.round(amount * 100));
        return p;
    }

    private String id(String prefix) { return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16); }

    private String digits(int n) { return String.format("%0" + n + "d", mRandom.nextInt((int) Math.pow(10, n))); }

    private static String now(int plusDays) { return Instant.now().plusSeconds(plusDays * 86_400L).toString(); }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString();
    }

    private static boolean b(JsonObject o, String k) { return Boolean.parseBoolean(s(o, k)); }

    private static double d(JsonObject o, String k) { return s(o, k).isEmpty() ? 0 : Double.parseDouble(s(o, k)); }

    private static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) o.getAsJsonArray(k).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static List<JsonObject> list(JsonObject seed, String k) {
        List<JsonObject> out = new ArrayList<>();
        seed.getAsJsonArray(k).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> l = q.get(k);
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Url(String s) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
