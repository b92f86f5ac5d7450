/*
 * Plain holder for one update descriptor, filled field by field by UpdateChecker.parseConfig from
 * the remote XML. It is then handed to UpdateCallback.onUpdateFound.
 */
package com.welberen.mobile.authenticator.update;

public class UpdateConfig {
    
    //版本号
    private String versionNumber;
    //是否强制升级
    private boolean strict;
    //下载链接
    private String downloadUrl;
    //更新声明
    private String releaseNotes;


    /**
     * UpdateChecker compares this value segment by segment with the installed version name.
     */
    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

}
