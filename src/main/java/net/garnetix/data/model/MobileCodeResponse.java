/*
 * Models the mobile codes response as JSON of the shape data.list, where list is an array of
 * MobileCode. The constructors let code build a response directly, not only through Gson.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MobileCodeResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public MobileCodeResponse(Data data) {
        this.data = data;
    }

    /**
     * Maps the inner object, with its list key holding the codes. The list is stored as given and
     * may be null if the key is absent.
     */
    public static class Data {

        @SerializedName("list")
        private List<MobileCode> mobileCodes;



        public Data(List<MobileCode> mobileCodes) {
            this.mobileCodes = mobileCodes;
        }

        public List<MobileCode> getMobileCodes() {
            return mobileCodes;
        }

        public void setMobileCodes(List<MobileCode> mobileCodes) {
            this.mobileCodes = mobileCodes;
        }

    }
}
