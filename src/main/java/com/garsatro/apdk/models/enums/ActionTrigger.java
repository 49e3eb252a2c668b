package com.garsatro.apdk.models.enums;

/**
 * What fires a layer action; the key of an action in the project JSON ("tap").
 */
public enum ActionTrigger {
    TAP
}
