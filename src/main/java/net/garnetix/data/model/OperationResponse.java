/*
 * Gson fills Data from the operations answer. getData() is null when "data" is missing, and
 * getOperations() is null when "operations" is missing, so callers check both before iterating.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the operations calls: {"data": {"operations": [...]}}.
 */
public class OperationResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("operations")
        private List<Operation> operations;

        public List<Operation> getOperations() {
            return operations;
        }
    }
}
