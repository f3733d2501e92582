/*
 * Exposes two HTTP endpoints that relay commands to a game server: /recharge sends a recharge
 * order and /sendMail sends a GM mail with items. Each handler reads its inputs from request
 * parameters, looks up the player's role in the MySQL database game_xy_<serverid> on the host
 * given by ip, and builds a flat string map. It signs the map with getVerifyLocalByMap, writes it
 * as JSON followed by "!#!" to port 8088 of the same host, and returns the text read back until
 * the stream ends. The static helpers share no state, and each database lookup opens its own
 * connection as root with the pw parameter.
 */
package recharge.lzt.controller;

import com.alibaba.fastjson.JSON;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class rechargeController {

    /**
     * Keys left out of the signature; sign has to be among them because it is added to the map
     * only after the signature is computed.
     */
    public static final HashSet<String> default_excludeKeys = new HashSet<String>(Arrays.asList("action", "verify","sign"));
    /**
     * Driver class loaded by Class.forName before each connection is opened.
     */
    static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";

    @RequestMapping(value = "/recharge")
    @ResponseBody
    public String recharge(HttpServletRequest request) {

        // Any parameter missing from the request is null; a null ip or serverid makes getDbUrl
        // throw inside getRoleId, before the socket try block, so the exception reaches Spring
        // instead of yielding an empty reply.
        String account = request.getParameter("account");
        String md5key = request.getParameter("key");
        String ip = request.getParameter("ip");
        String pw = request.getParameter("pw");
        String agent = request.getParameter("agent");
        String webid = request.getParameter("webid");
        String serverid = request.getParameter("serverid");
        String rmb = request.getParameter("rmb");
        String goodsid = request.getParameter("goodsid");

        Date date = new Date();
        // Unix time in whole seconds, e.g. 12345678 ms gives "12345"; it is signed and also
        // prefixes the order ids.
        String time = (date.getTime()/1000) + "";

        Map<String,String> param= new HashMap<String,String>();
        param.put("msgid","2");
        param.put("action","recharge");
        param.put("agent",agent);
        param.put("zoneid",serverid);
        // Order id is the time string followed by the role id, e.g. "12345" and "77" give
        // "1234577"; each getRoleId call here runs its own query.
        param.put("orderid",time+getRoleId(ip,pw,account,serverid));
        // Empty values are still signed, contributing "gold=" to the signed string.
        param.put("gold","");
        param.put("account",account);
        param.put("time",time);
        param.put("webid",webid);

        param.put("OID",time+getRoleId(ip,pw,account,serverid));
        param.put("SID",serverid);
        param.put("AGSID","1");
        param.put("GOLD","");
        param.put("RMB",rmb);
        param.put("TYPE","1");
        param.put("REASON",agent+"--充值");
        param.put("ACCOUNT",account);
        param.put("IP","1");
        param.put("GAMEAD","1");
        param.put("HFAGENT",agent);
        param.put("GOODSID",goodsid);
        param.put("ROLEID",getRoleId(ip,pw,account,serverid));

        // Computed over every entry placed above except action; the keys are sorted first, so
        // HashMap iteration order does not affect the result.
        String sign = getVerifyLocalByMap(param,md5key,default_excludeKeys);

        param.put("sign",sign);

        String result="";
        Socket socket = new Socket();
        InputStreamReader in = null;
        OutputStreamWriter out = null;
        char[] buffer = new char[32 * 1024];
        int nreadlen = 0;

        try {
            // Connect and each later read both time out after 10 seconds.
            socket.connect(new InetSocketAddress(ip, 8088), 10 * 1000);
            socket.setSoTimeout(10 * 1000);
            in = new InputStreamReader(socket.getInputStream(),"UTF-8");
            out = new OutputStreamWriter(socket.getOutputStream(),"UTF-8");

            // "!#!" terminates the message for the game server
            out.write(JSON.toJSONString(param)+"!#!");

            System.out.println(JSON.toJSONString(param));
            out.flush();

            // Reads until read returns -1, meaning the server closed its side; trim strips the
            // trailing NUL chars of the 32K buffer and any whitespace at each chunk's edges, and a
            // fresh buffer stops earlier chars leaking into the next chunk.
            nreadlen = in.read(buffer);
            while (nreadlen >= 0) {
                if (nreadlen > 0) {
                    result += new String(buffer).trim();
                    buffer=new char[32 * 1024];
                }
                nreadlen = in.read(buffer);
            }

            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
            System.out.println(result.trim());


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { socket.close(); } catch (Exception e) { }
        }


        // The game server's raw reply becomes the HTTP response body.
        return result;
    }

    @RequestMapping(value = "/sendMail")
    @ResponseBody
    public String sendMail(HttpServletRequest request) {

        String account = request.getParameter("account");
        String md5key = request.getParameter("key");
        String ip = request.getParameter("ip");
        String pw = request.getParameter("pw");
        String agent = request.getParameter("agent");
        String serverid = request.getParameter("serverid");
        String id = request.getParameter("id");
        String num = request.getParameter("num");
        String webid = request.getParameter("webid");

        Map<String,String> param= new HashMap<String,String>();
        param.put("msgid","255");
        param.put("account",account);
        // Player name comes from the yr_playername column for this account, or "" if no row
        // matches.
        param.put("crtplayername",getRoleName(ip,pw,account,serverid));

        // num and id are inserted unquoted, so num=5 and id=1001 give [{"num":5,"id":1001}].
        String items = "[{\"num\":"+num+",\"id\":"+id+"}]";

        // With serverid 3 this gives @mail serverid:3,title:"GM邮件",content:"",items:[...].
        param.put("gmcmd", String.format("@mail serverid:%s,title:%s,content:%s,items:%s",serverid,"\"GM邮件\"","\"\"",items));
        param.put("agent",agent);
        param.put("zoneid",serverid);
        param.put("serverid",serverid);
        param.put("time",System.currentTimeMillis()/1000+"");
        param.put("webid",webid);

        // Signed the same way as a recharge order; this map has no action key, so only sign would
        // be excluded, and it is not added yet.
        String sign = getVerifyLocalByMap(param,md5key,default_excludeKeys);

        param.put("sign",sign);

        // Same send-and-read exchange as in recharge, with the same timeouts and error handling.
        String result="";
        Socket socket = new Socket();
        InputStreamReader in = null;
        OutputStreamWriter out = null;
        char[] buffer = new char[32 * 1024];
        int nreadlen = 0;

        try {
            socket.connect(new InetSocketAddress(ip, 8088), 10 * 1000);
            socket.setSoTimeout(10 * 1000);
            in = new InputStreamReader(socket.getInputStream(),"UTF-8");
            out = new OutputStreamWriter(socket.getOutputStream(),"UTF-8");

            out.write(JSON.toJSONString(param)+"!#!");

            System.out.println(JSON.toJSONString(param));
            out.flush();

            nreadlen = in.read(buffer);
            while (nreadlen >= 0) {
                if (nreadlen > 0) {
                    result += new String(buffer).trim();
                    buffer=new char[32 * 1024];
                }
                nreadlen = in.read(buffer);
            }

            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
            System.out.println(result.trim());


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { socket.close(); } catch (Exception e) { }
        }


        return result;
    }


    /**
     * Builds key=value pairs in sorted key order joined by "&", skips excluded keys, appends
     * md5key with no separator and hashes the result; e.g. {b=2, a=1, sign=x} with key "k" hashes
     * "a=1&b=2k".
     */
    public static String getVerifyLocalByMap(Map<String,String> params,String md5key,Set<String> excludeKeys) {
        // A null key signs the pairs alone.
        if(md5key == null) md5key = "";
        List<String> keys = new ArrayList<String>();
        keys.addAll(params.keySet());
        // Sorting is case-sensitive by char code, so upper-case keys such as AGSID come before
        // lower-case ones such as account.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for(String key : keys) {
            if(excludeKeys != null && excludeKeys.contains(key)) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key).append("=");
            // A null value is appended as the text "null".
            sb.append(params.get(key));
        }
        sb.append(md5key);
        return md5(sb.toString()).toLowerCase();
    }


    /**
     * Returns the 32-char lowercase hex MD5 of the UTF-8 bytes, or null for null input or any
     * digest error.
     */
    public static String md5(String str){
        if(str == null) {
            return null;
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(str.getBytes("UTF-8"));
            return bin2hex(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes each byte as two hex digits, high nibble first; masking with 0xF undoes sign
     * extension, so -1 gives "ff" and 10 gives "0a".
     */
    public static String bin2hex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            ret.append(Character.forDigit(bytes[i] >> 4 & 0xF, 16));
            ret.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return ret.toString();
    }

    static String getDbUrl(String ip,String serverid){
        return "jdbc:mysql://"+URLEncoder.encode(ip,StandardCharsets.UTF_8)+":3306/game_xy_"+URLEncoder.encode(serverid,StandardCharsets.UTF_8);
    }

    /**
     * Returns the roleid of the last row matching account, or "" when none match; any driver,
     * connection or query failure is rethrown as IllegalStateException.
     */
    public static String getRoleId(String ip,String pw,String account,String serverid){
        Connection conn = null;
        PreparedStatement stmt = null;
        String roleid="";
        String DB_URL = getDbUrl(ip,serverid);
        System.out.println(DB_URL);
        try{
            //Register JDBC driver
            Class.forName(JDBC_DRIVER);

            //Open a connection
            conn = DriverManager.getConnection(DB_URL,"root",pw);

            //Execute a query
            String sql = "SELECT roleid from p_role where account = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account);
            ResultSet rs = stmt.executeQuery();

            //Extract data from result set
            while(rs.next()){
                //Retrieve by column name
                roleid  = rs.getString("roleid");
            }
            //Clean-up environment
            rs.close();
            stmt.close();
            conn.close();
        }catch(Exception e){
            throw new IllegalStateException(e);
        }finally{
            // Closes the connection again in case the query failed before the close above; closing
            // an already closed JDBC connection has no effect.
            try{ if(conn != null) conn.close(); }catch(Exception e){ }
        }
        return roleid;
    }
    /**
     * Same lookup as getRoleId against the same table, but reads yr_playername and keeps the last
     * matching row's value.
     */
    public static String getRoleName(String ip,String pw,String account,String serverid){
        Connection conn = null;
        PreparedStatement stmt = null;
        String roleName="";
        String DB_URL = getDbUrl(ip,serverid);
        try{
            Class.forName(JDBC_DRIVER);
            conn = DriverManager.getConnection(DB_URL,"root",pw);
            String sql = "SELECT yr_playername from p_role where account = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                //Retrieve by column name
                roleName  = rs.getString("yr_playername");
            }
            //Clean-up environment
            rs.close();
            stmt.close();
            conn.close();
        }catch(Exception e){
            throw new IllegalStateException(e);
        }finally{
            try{ if(conn != null) conn.close(); }catch(Exception e){ }
        }
        return roleName;
    }

}
