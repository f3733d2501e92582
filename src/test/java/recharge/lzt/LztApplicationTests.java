/*
 * Integration tests that boot the Spring application with MockMvc, seed one role row in the
 * game_xy_1 database, and play the game server on loopback port 8088 to capture what the
 * controller sends. Each recharge or sendMail test calls gameServer before its request, so the
 * port is listening when the controller connects, and then reads the parsed message from the
 * returned future to check its fields. The other tests check the admin page forms, the empty
 * answer when nothing listens on 8088, the exception raised for a wrong pw, and the signing helper
 * on its own.
 */
package recharge.lzt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.servlet.ServletException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import recharge.lzt.controller.rechargeController;

/** Needs MariaDB on 127.0.0.1 with game_xy_1.p_role and root's password in DB_PW, as .ci/run sets up. */
@SpringBootTest
@AutoConfigureMockMvc
class LztApplicationTests {
    /**
     * The seeding JDBC login and the pw parameter of every request both use this value, so they
     * share one password; it falls back to "lzt" when DB_PW is unset.
     */
    static final String PW = System.getenv().getOrDefault("DB_PW", "lzt");

    @Autowired
    MockMvc mvc;

    @BeforeAll
    static void addRole() throws Exception {
        // In MariaDB, REPLACE removes any existing row with the same primary or unique key value
        // before inserting, so this setup can run again against a database that already holds the
        // row.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/game_xy_1", "root", PW);
             PreparedStatement stmt = conn.prepareStatement(
                     "REPLACE INTO p_role (roleid, account, yr_playername) VALUES (?, ?, ?)")) {
            // Tests later expect these values: request() sends account tester, the recharge test
            // checks ROLEID 9001 and order ids ending in 9001, and the sendMail test checks
            // crtplayername Hero.
            stmt.setLong(1, 9001);
            stmt.setString(2, "tester");
            stmt.setString(3, "Hero");
            stmt.executeUpdate();
        }
    }

    /** Plays the game server for one connection: completes with what was sent, answers with reply. */
    static CompletableFuture<Map<String, String>> gameServer(String reply) throws Exception {
        // The port is bound on the calling thread before the async task starts, so a request made
        // right after this returns finds 8088 open; binding throws if another process already
        // holds the port.
        ServerSocket server = new ServerSocket(8088, 1, InetAddress.getLoopbackAddress());
        return CompletableFuture.supplyAsync(() -> {
            // Declaring the existing server in the try closes it along with the accepted socket
            // after a single connection, which frees 8088 for the next test.
            try (server; Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The terminator check runs before each read, so the loop stops as soon as "!#!"
                // has arrived, without blocking on a further byte, and also stops when the stream
                // ends.
                for (int b; !bytes.toString(StandardCharsets.UTF_8).endsWith("!#!") && (b = in.read()) >= 0; ) {
                    bytes.write(b);
                }
                // The reply is written before the message is parsed, so the controller gets its
                // answer even when parsing fails.
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                String message = bytes.toString(StandardCharsets.UTF_8);
                // Cuts the three terminator characters before parsing; if the stream ended without
                // "!#!", three characters of content are cut instead.
                return JSON.parseObject(message.substring(0, message.length() - 3),
                        new TypeReference<Map<String, String>>() {});
            } catch (Exception e) {
                // supplyAsync wraps this exception, so sent.get in the test throws
                // ExecutionException.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * key k1 is the signing key that the recharge test uses to recompute the sign, and account
     * tester matches the seeded role.
     */
    static MockHttpServletRequestBuilder request(String path) {
        return post(path).param("ip", "127.0.0.1").param("pw", PW).param("key", "k1").param("serverid", "1")
                .param("agent", "ag").param("webid", "w1").param("account", "tester");
    }

    @Test
    void adminPageHasBothForms() throws Exception {
        String page = mvc.perform(get("/admin")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Everything before the sendMail form's action falls into forms[0] and everything after it
        // into forms[1], so the recharge form must come first; with no sendMail action the array
        // holds one element and forms[1] throws.
        String[] forms = page.split("action=\"/sendMail\"");
        assertTrue(forms[0].contains("action=\"/recharge\""));
        for (String field : "ip pw key serverid agent webid account rmb goodsid".split(" ")) {
            assertTrue(forms[0].contains("name=\"" + field + "\""), field);
        }
        for (String field : "ip pw key serverid agent webid account id num".split(" ")) {
            assertTrue(forms[1].contains("name=\"" + field + "\""), field);
        }
    }

    @Test
    void rechargeSendsSignedOrderForTheRole() throws Exception {
        CompletableFuture<Map<String, String>> sent = gameServer("{\"ret\":0}");
        mvc.perform(request("/recharge").param("rmb", "6").param("goodsid", "101"))
                .andExpect(status().isOk()).andExpect(content().string("{\"ret\":0}"));
        // A timeout after ten seconds throws TimeoutException and fails the test.
        Map<String, String> msg = sent.get(10, TimeUnit.SECONDS);
        assertEquals("9001", msg.get("ROLEID"));
        assertTrue(msg.get("OID").endsWith("9001") && msg.get("orderid").endsWith("9001"));
        assertEquals("6", msg.get("RMB"));
        assertEquals("101", msg.get("GOODSID"));
        // Recomputing the sign from the captured fields with key k1 checks that the sent sign
        // covers exactly the fields that were sent.
        assertEquals(rechargeController.getVerifyLocalByMap(msg, "k1", rechargeController.default_excludeKeys),
                msg.get("sign"));
    }

    @Test
    void sendMailNamesThePlayerAndTheItem() throws Exception {
        CompletableFuture<Map<String, String>> sent = gameServer("{\"ret\":0}");
        mvc.perform(request("/sendMail").param("id", "555").param("num", "3"))
                .andExpect(status().isOk()).andExpect(content().string("{\"ret\":0}"));
        Map<String, String> msg = sent.get(10, TimeUnit.SECONDS);
        assertEquals("Hero", msg.get("crtplayername"));
        // From the request, num 3 and id 555 fill the item, and serverid 1 comes from request();
        // the title is fixed and content is empty.
        assertEquals("@mail serverid:1,title:\"GM邮件\",content:\"\",items:[{\"num\":3,\"id\":555}]", msg.get("gmcmd"));
    }

    @Test
    void withNoGameServerTheAnswerIsEmpty() throws Exception {
        // gameServer is not started here, so nothing listens on 8088, and the controller still
        // answers 200 with an empty body.
        mvc.perform(request("/recharge").param("rmb", "6").param("goodsid", "101"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void aFailedRoleLookupStopsTheRequest() {
        for (String path : new String[] {"/recharge", "/sendMail"}) {
            // The post-processor overwrites pw with a wrong value, and for both paths perform
            // throws ServletException rather than returning an error status.
            assertThrows(ServletException.class, () -> mvc.perform(request(path).with(r -> {
                r.setParameter("pw", "wrong");
                return r;
            })), path);
        }
    }

    @Test
    void signSortsFieldsLeavesOutUnsignedOnesAndAppendsTheKey() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("sign", "x");
        params.put("a", "1");
        params.put("action", "y");
        params.put("verify", "z");
        // The keys go in unsorted and include sign, action and verify, so these fixed digests pin
        // down the order and exclusions the method applies; the second call shows that a null key
        // gives a different digest from "k".
        assertEquals("af97cb1e07cd9f9f1279e0bae215015d",
                rechargeController.getVerifyLocalByMap(params, "k", rechargeController.default_excludeKeys));
        assertEquals("ed04c91cf6f6ab5a01a31c0295c5da34",
                rechargeController.getVerifyLocalByMap(params, null, rechargeController.default_excludeKeys));
    }
}
