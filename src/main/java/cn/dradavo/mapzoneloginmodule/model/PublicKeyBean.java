/*
 * Gson target for the public-key reply; datas carries the hexadecimal RSA modulus and exponent.
 */
package cn.dradavo.mapzoneloginmodule.model;

public class PublicKeyBean {

    public String code;
    public DatasBean datas;
    public Object errorMsg;
    public String msg;
    public boolean success;

    public static class DatasBean {
        public String empoent;
        public String module;
    }
}
