/*
 * Reply object for a vendor-info request, filled through setters and serialized as nested JSON:
 * jsonrpc, id and result at the top level, with result holding res and a vendorinfo object.
 */
package com.ralvalor.bean;

/** JSON-RPC reply of the provider's getVendorInfo; Gson writes the field names as the keys. */
public class VendorInfoJson {
    /**
     * Fixed protocol version; no setter changes it.
     */
    private String jsonrpc = "2.0";
    private int id;
    /**
     * Nested objects are created up front, so getResult().getVendorinfo().setVendor(...) can be
     * chained without null checks.
     */
    private Result result = new Result();

    public Result getResult() {
        return result;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static class Result {
        private String res;
        private Vendorinfo vendorinfo = new Vendorinfo();

        public Vendorinfo getVendorinfo() {
            return vendorinfo;
        }

        public void setRes(String res) {
            this.res = res;
        }
    }

    public static class Vendorinfo {
        private String vendor;
        private String version;
        private String extendinfo;

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setExtendinfo(String extendinfo) {
            this.extendinfo = extendinfo;
        }
    }
}
