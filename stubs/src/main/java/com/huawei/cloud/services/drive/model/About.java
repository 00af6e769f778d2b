// Stand-in for the Drive SDK model.About: the Drive service's account and service information as named values.
package com.huawei.cloud.services.drive.model;

import java.util.HashMap;

public class About extends HashMap<String, Object> {
}
