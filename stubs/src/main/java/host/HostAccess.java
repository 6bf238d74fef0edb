/* Stand-in for the host product's side of the module's connector (PMPCIEMAccessInterface): the signed-in
   admin holds every CIEM role, stored credentials are encrypted with AES under the key of the setting
   ciem.crypto.key, only the AUDIT channel of the audit trail is on, and CIEM_ENABLE follows the setting
   ciem.enable (on by default). HTTPS to an AWS host goes to the AWS stand-in at the host and port of the
   setting ciem.aws.endpoint when it is given; a proxy is reported only when the setting ciem.proxy
   (host:port[:user:password]) is given. */
package host;

import com.calvodex.ciem.CIEMFeatureRoleNames;
import com.calvodex.ciem.pmp.PMPCIEMAccessInterface;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Role names are read once, at class load, from every declared field of CIEMFeatureRoleNames taken
 * as a static String, and both isAccessForFeatureEnabled forms answer from that set.
 */
public class HostAccess implements PMPCIEMAccessInterface {
    static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
    private static final Set<String> ADMIN_ROLES = new HashSet<>();

    static {
        try {
            for (Field field : CIEMFeatureRoleNames.class.getDeclaredFields()) {
                ADMIN_ROLES.add((String) field.get(null));
            }
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean isSettingEnabled(String settingType) {
        return "CIEM_ENABLE".equals(settingType) && Boolean.parseBoolean(System.getProperty("ciem.enable", "true"));
    }

    @Override
    public boolean isMSPAdmin(HttpServletRequest request) {
        return SignInFilter.ADMIN_ID.equals(request.getSession().getAttribute("LOGINUSER_ID"));
    }

    @Override
    public boolean isAccessAllowed() {
        return true;
    }

    @Override
    public boolean isAccessForFeatureEnabled(String featureName) {
        return ADMIN_ROLES.contains(featureName);
    }

    @Override
    public JSONObject isAccessForFeatureEnabled(Field[] featureRoleNameFields) throws IllegalAccessException {
        JSONObject permissions = new JSONObject();
        for (Field field : featureRoleNameFields) {
            String role = (String) field.get(null);
            permissions.put(role, ADMIN_ROLES.contains(role));
        }
        return permissions;
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("ciem.crypto.key", "ciem-stand-in").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    @Override
    public String encryptPassword(String text) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    @Override
    public String decryptPassword(String text) throws Exception {
        byte[] data = Base64.getDecoder().decode(text);
        // The first 12 decoded bytes are the IV that encryptPassword wrote, and the rest is
        // ciphertext plus the 16-byte GCM tag, so a 5-byte password is 12+5+16 = 33 bytes, or 44
        // Base64 characters; a different key or altered text fails the tag check with
        // AEADBadTagException.
        return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    @Override
    public String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    @Override
    public String getRemoteHostTest() {
        HttpServletRequest request = CURRENT_REQUEST.get();
        return request == null ? null : request.getRemoteAddr();
    }

    @Override
    public boolean getAuditStatus(String operationType, String auditType, String actionType) {
        return "AUDIT".equals(actionType);
    }

    /** An AWS host goes to the stand-in, an S3 bucket host as a path-style request; its certificate is the stand-in's own. */
    @Override
    public HttpsURLConnection getHTTPSURLConnection(URL url) throws Exception {
        String endpoint = System.getProperty("ciem.aws.endpoint");
        if (endpoint == null || !(url.getHost().endsWith(".amazonaws.com") || url.getHost().endsWith("aws.amazon.com"))) {
            return (HttpsURLConnection) url.openConnection();
        }
        Matcher bucket = Pattern.compile("(.+)\\.s3(\\.[a-z0-9-]+)?\\.amazonaws\\.com").matcher(url.getHost());
        String[] hostPort = endpoint.split(":");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", hostPort[0], Integer.parseInt(hostPort[1]),
                (bucket.matches() ? "/" + bucket.group(1) : "") + url.getFile()).openConnection();
        SSLContext trustStandIn = SSLContext.getInstance("TLS");
        trustStandIn.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        connection.setSSLSocketFactory(trustStandIn.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        return connection;
    }

    @Override
    public ArrayList getProductProxyDetails() {
        String proxy = System.getProperty("ciem.proxy");
        if (proxy == null) {
            return null;
        }
        String[] parts = Arrays.copyOf(proxy.split(":"), 4);
        // For "host:8080", copyOf pads the split to four entries with nulls, giving [false, host,
        // 8080, "", null]: a missing user becomes empty, but a missing password stays null.
        return new ArrayList<>(Arrays.asList("false", parts[0], parts[1], parts[2] == null ? "" : parts[2], parts[3]));
    }
}
