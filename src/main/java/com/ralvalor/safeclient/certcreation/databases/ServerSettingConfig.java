package com.ralvalor.safeclient.certcreation.databases;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * 服务器设置数据配置model
 */

public class ServerSettingConfig extends BaseModel{
    public long id;
    public String ip;
    public String port;
    public int liveCompany;
    public int ocrCompany;
    public int nfcCompany;
    public String nfcServerIP;
    public String nfcServerPort;
    public int isSupportCertContentUpdate;
    public int cert_alg;
    public int cityName;
    public int certNum;
    /** Shown by the settings screen; the table has no column for it, so it is not stored. */
    public String projectName;

    public String getProjectName() { return projectName; }

    public String getIp() { return ip; }

    public String getPort() { return port; }

    /**
     * Only assigns fields and never saves, so the caller must persist the model. id is untouched.
     * certAlg is stored in cert_alg and city in cityName.
     */
    public void insertData(String ip,String port,
                           int liveCompany,int ocrCompany,int nfcCompany,
                           String nfcServerIP,String nfcServerPort,
                           int isSupportCertContentUpdate,int certAlg,
                           int city,int certNum){
        this.ip=ip;
        this.port=port;
        this.liveCompany=liveCompany;
        this.ocrCompany=ocrCompany;
        this.nfcCompany=nfcCompany;
        this.nfcServerIP=nfcServerIP;
        this.nfcServerPort=nfcServerPort;
        this.isSupportCertContentUpdate=isSupportCertContentUpdate;
        this.cert_alg=certAlg;
        this.cityName=city;
        this.certNum=certNum;
    }

    /** The identification procedure of the vendor codes: no OCR (ocrCompany 3), neither OCR nor NFC (also nfcCompany 2). */
    public String getProcedure() {
        return ocrCompany != 3 ? "标准流程" : nfcCompany == 2 ? "标准流程（无NFC）" : "标准流程（无OCR）";
    }

    /** ocrCompany as a vendor: 0 信大捷安, 1 云从, 2 安荣, 4 百度; 3 none. */
    public String getOcrCompany() {
        String[] v = {"信大捷安", "云从", "安荣", "", "百度"};
        return ocrCompany >= 0 && ocrCompany < v.length ? v[ocrCompany] : "";
    }

    /** nfcCompany as a vendor: 0 信大捷安, 1 亿数; 2 none. */
    public String getNfcCompany() {
        return nfcCompany == 0 ? "信大捷安" : nfcCompany == 1 ? "亿数" : "";
    }
}
