package it.evviria.adaptica.baseadaptica.storage.db.entity;

/**
 * Empty class without members.
 */
public class DevicesAssociatedMarker {
}
