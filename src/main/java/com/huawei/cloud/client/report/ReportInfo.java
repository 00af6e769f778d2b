/*
 * Mutable holder for one request report, where every field is a plain string and the setters do no
 * checks. ReportHelper.buildReportInfo fills the identity fields (package name, app id, trace id,
 * union id, log version and operation type), and the caller adds the outcome.
 * ReportHelper.reportEvent then copies the fields into the outgoing event map. Numeric values such
 * as sizes and total time are carried as text too.
 */
package com.huawei.cloud.client.report;

public class ReportInfo {
    private String packageName;

    private String appId;

    /**
     * Also used as the HiAnalytics event id; reportEvent refuses to send when it is null or empty.
     */
    private String traceId;

    private String unionId;

    private String domain;

    private String serverIp;

    /**
     * Acts as the send switch: reportEvent sends nothing while this is null or empty.
     */
    private String returnCode;

    private String errorReason;

    /**
     * Set to the leading segment of the trace id, and reported a second time under businessId.
     */
    private String operationType;

    private String sizeDownload;

    private String sizeUpload;

    /**
     * When this is null or empty, reportEvent leaves it out along with sizeDownload, sizeUpload
     * and totalTime.
     */
    private String resourcePath;

    private String totalTime;

    private String logVersion;

    /**
     * This is the only field with a default. The other fields start null and go into the report
     * map as null values unless they are set.
     */
    private String endTrace = "0";

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getSizeDownload() {
        return sizeDownload;
    }

    public void setSizeDownload(String sizeDownload) {
        this.sizeDownload = sizeDownload;
    }

    public String getSizeUpload() {
        return sizeUpload;
    }

    public void setSizeUpload(String sizeUpload) {
        this.sizeUpload = sizeUpload;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getLogVersion() {
        return logVersion;
    }

    public void setLogVersion(String logVersion) {
        this.logVersion = logVersion;
    }

    public String getEndTrace() {
        return endTrace;
    }

    public void setEndTrace(String endTrace) {
        this.endTrace = endTrace;
    }
}
