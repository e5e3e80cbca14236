/*
 * Sends the account deletion request. The member id, registration id and reason are AES-encrypted
 * with an empty key string and Base64-encoded, and the other fields go as plain text. The post
 * runs on the calling thread and returns the parsed JSON answer, or null.
 */
package com.quasarix.otoreport.library;

import org.json.JSONObject;

import java.util.HashMap;

// Account requests to the server, sent with encrypted fields as the other requests are
public class AccountFunctions {

    public JSONObject requestAccountDeletion(String idmember, String regID, String keterangan, String cellid, String lac, String mcc, String mnc) {
        CryptoHelper mycrypt = new CryptoHelper();
        HashMap<String, String> ds = new HashMap<>();
        try {
            ds.put("1001", CryptoHelper.encode(mycrypt.encrypt(idmember, "")));
            ds.put("1111", CryptoHelper.encode(mycrypt.encrypt(regID, "")));
            ds.put("3001", CryptoHelper.encode(mycrypt.encrypt(keterangan, "")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ds.put("G0001", "G1001");
        ds.put("act", "reqhpsakn");
        ds.put("2020", cellid);
        ds.put("2121", lac);
        ds.put("2222", mcc);
        ds.put("1212", mnc);
        ds.put("K0101", setting.valueK0101);
        ds.put("N0101", setting.valueN0101);
        ds.put("N0111", setting.valueN0111);
        return new ServerRequest().post(setting.serverUrl, ds);
    }
}
