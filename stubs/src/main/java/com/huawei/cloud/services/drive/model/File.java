// Stand-in for the Drive SDK model.File: a Drive file's or folder's metadata.
package com.huawei.cloud.services.drive.model;

import com.huawei.cloud.base.util.DateTime;

import java.util.List;
import java.util.Map;

public class File {
    private String id;
    private String fileName;
    private String mimeType;
    private Long size;
    private DateTime editedTime;
    private List<String> parentFolder;
    private String description;
    private Boolean favorite;
    private Map<String, String> appSettings;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public File setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }

    public DateTime getEditedTime() {
        return editedTime;
    }

    public File setEditedTime(DateTime editedTime) {
        this.editedTime = editedTime;
        return this;
    }

    public List<String> getParentFolder() {
        return parentFolder;
    }

    public File setParentFolder(List<String> parentFolder) {
        this.parentFolder = parentFolder;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public File setDescription(String description) {
        this.description = description;
        return this;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public File setFavorite(Boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public Map<String, String> getAppSettings() {
        return appSettings;
    }

    public File setAppSettings(Map<String, String> appSettings) {
        this.appSettings = appSettings;
        return this;
    }
}
