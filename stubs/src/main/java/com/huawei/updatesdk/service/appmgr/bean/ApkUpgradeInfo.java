// Stand-in for the HMS update SDK ApkUpgradeInfo: describes an available new version (never produced here).
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
