package com.garsatro.apdk.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A key/value pair kept for a project page. DatabaseAdapter creates and drops its table.
 */
@DatabaseTable(tableName = "localStorage")
public class LocalStorageData {

    @DatabaseField(generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = "key")
    private String mKey;

    @DatabaseField(columnName = "value", dataType = DataType.LONG_STRING)
    private String mValue;
}
