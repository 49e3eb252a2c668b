/*
 * Tests the storage layer on a real Robolectric database that is dropped and recreated before each
 * test. The tests cover four things: how GarsaTroProjectDao merges a resaved project and keeps
 * released and preview rows apart, how AssetDao looks assets up, how an upgrade or downgrade
 * rebuilds the schema, and how GeofenceDao stores and queries fences per account and project. The
 * static DAOs and the adapter's own DAOs share the one DatabaseAdapter in db, which the count
 * checks read.
 */
package com.garsatro.apdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garsatro.apdk.location.GeofenceData;
import com.garsatro.apdk.location.RegionAction;
import com.garsatro.apdk.location.RegionTriggerOptions;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.GarsaTroProject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private DatabaseAdapter db;

    /**
     * Each test starts from empty tables, so every countOf below counts only what that test saved.
     */
    @Before
    public void clearTables() throws Exception {
        db = DatabaseHelper.getDatabase();
        db.dropTables();
        db.createTables();
    }

    /** A resave merges into the stored row; released and preview rows are kept apart. */
    @Test
    public void projectsMergeAndPreviewsAreDeleted() throws Exception {
        assertTrue(GarsaTroProjectDao.saveProject(new GarsaTroProject("acc", "p1", true, 4, null)));
        // A resave with a null account, icon version 3 and "{}" keeps the stored "acc" and version
        // 4 but makes the row loaded, and it still counts as one row.
        assertTrue(GarsaTroProjectDao.saveProject(new GarsaTroProject(null, "p1", true, 3, "{}")));

        GarsaTroProject stored = GarsaTroProjectDao.getProjectByRemoteId("p1", true);
        assertEquals("acc", stored.getAccountId());
        assertEquals(4, stored.getIconVersion());
        assertTrue(stored.isLoaded());
        assertEquals(1, db.getProjectDao().countOf());

        // The same remote id with released false is a separate row with its own id.
        assertTrue(GarsaTroProjectDao.saveProject(new GarsaTroProject("acc", "p1", false, 1, null)));
        assertEquals(2, db.getProjectDao().countOf());
        assertNotEquals(stored.getId(), GarsaTroProjectDao.getProjectByRemoteId("p1", false).getId());

        // Deleting previews removes only the released=false row; the released row keeps its id.
        assertTrue(GarsaTroProjectDao.deleteAllPreviewProjects());
        assertNull(GarsaTroProjectDao.getProjectByRemoteId("p1", false));
        assertEquals(stored.getId(), GarsaTroProjectDao.getProjectByRemoteId("p1", true).getId());
    }

    /** Assets are found by path and released state, updated by asset id, addressed by account/project/path. */
    @Test
    public void assetsAreFoundByPathAndUpdatedById() throws Exception {
        // Neither project is saved: an asset lookup matches on the asset's path, project remote id
        // and released flag.
        GarsaTroProject released = new GarsaTroProject("acc", "p2", true, 1, null);
        GarsaTroProject preview = new GarsaTroProject("acc", "p2", false, 1, null);
        assertTrue(AssetDao.saveResources(new ArrayList<>(Collections.singletonList(
                new Asset("a1", "p2", "img/logo.png", true, 1)))));

        Asset asset = AssetDao.getAsset("img/logo.png", released);
        assertEquals("a1", asset.getAssetId());
        // The asset returned carries the very project object that was passed in, not a copy loaded
        // from the table.
        assertSame(released, asset.getProject());
        assertNull(AssetDao.getAsset("img/logo.png", preview));
        // The unique id joins account, project remote id and path with slashes.
        assertEquals("acc/p2/img/logo.png", AssetDao.getUniqueAssetId("acc", asset));

        // A resave with the same asset id "a1" and version 2 updates the row instead of adding
        // one.
        assertTrue(AssetDao.saveResources(new ArrayList<>(Collections.singletonList(
                new Asset("a1", "p2", "img/logo.png", true, 2)))));
        assertEquals(1, db.getAssetDao().countOf());
        assertEquals(2, AssetDao.getAsset("img/logo.png", released).getVersion());
    }

    /** Upgrade and downgrade drop every table and recreate working, empty ones. */
    @Test
    public void upgradeAndDowngradeRecreateEmptyTables() throws Exception {
        fillTables();
        // An upgrade from 5 to 6 and a downgrade from 6 to 5 must each leave all four tables empty
        // and usable.
        db.onUpgrade(db.getWritableDatabase(), db.getConnectionSource(), 5, 6);
        assertTablesEmptyAndWorking();

        fillTables();
        db.onDowngrade(db.getWritableDatabase(), 6, 5);
        assertTablesEmptyAndWorking();
    }

    /**
     * Fills the project, asset and geofence tables; the local storage table is only checked for
     * emptiness.
     */
    private void fillTables() {
        GarsaTroProjectDao.saveProject(new GarsaTroProject("acc", "p3", true, 1, null));
        AssetDao.saveResource(new Asset("a3", "p3", "img/logo.png", true, 1));
        GeofenceDao.storeGeofence("acc", "p3", geofence("g1"));
    }

    /**
     * After the tables are rebuilt, a project save and a read by remote id still work.
     */
    private void assertTablesEmptyAndWorking() throws Exception {
        assertEquals(0, db.getProjectDao().countOf());
        assertEquals(0, db.getAssetDao().countOf());
        assertEquals(0, db.getLocalStorageDao().countOf());
        assertEquals(0, db.getGeofencesDao().countOf());
        assertTrue(GarsaTroProjectDao.saveProject(new GarsaTroProject("acc", "p3", true, 1, null)));
        assertEquals("acc", GarsaTroProjectDao.getProjectByRemoteId("p3", true).getAccountId());
    }

    /** Geofences are stored, read, listed by short id, counted, marked triggered and deleted. */
    @Test
    public void geofencesStoreListCountUpdateAndDelete() {
        GeofenceDao.storeGeofence("acc", "proj", geofence("g7"));
        GeofenceDao.storeGeofence("acc", "proj", geofence("zone/1"));
        // Two fences go under "acc"/"proj" and one under "acc"/"other", so the filters by project
        // can be told apart.
        GeofenceDao.storeGeofence("acc", "other", geofence("g8"));

        // A read by short id returns data whose request id is the full "acc/proj/g7".
        assertEquals("acc/proj/g7", GeofenceDao.readGeofence("acc", "proj", "g7").getRequestId());
        // g8 exists only under "other", so it is not found under "proj".
        assertNull(GeofenceDao.readGeofence("acc", "proj", "g8"));

        List<GeofenceData> listed = GeofenceDao.getGeofences("acc", "proj");
        // Only g7 is listed, although "zone/1" is stored under the same project and counted below.
        assertEquals(1, listed.size());
        GeofenceData data = listed.get(0);
        assertEquals("g7", data.getId());
        assertEquals(52.5, data.getLatitude(), 0);
        assertEquals(13.4, data.getLongitude(), 0);
        assertEquals(100f, data.getRadius(), 0);
        // A freshly stored fence has a last trigger time of 0.
        assertEquals(0, data.getLastTriggered());
        assertEquals("http://localhost:18089/action", data.getAction().getUrl());
        assertEquals("page1", data.getAction().getPageId());
        assertEquals(Arrays.asList(2, 3), data.getTriggerOptions().getOnlyOnDays());
        assertEquals(60, data.getTriggerOptions().getOneTimeReset());
        assertEquals("key", data.getTriggerOptions().getOneTimeKey());

        // The count for the project includes "zone/1" (2); the count with no arguments covers
        // every project (3).
        assertEquals(2, GeofenceDao.getGeofencesCount("acc", "proj"));
        assertEquals(3, GeofenceDao.getGeofencesCount());

        GeofenceDao.updateLastTriggered("acc", "proj", "g7", 1234L);
        assertEquals(1234L, GeofenceDao.getGeofences("acc", "proj").get(0).getLastTriggered());

        GeofenceDao.deleteGeofence("acc", "proj", "g7");
        assertNull(GeofenceDao.readGeofence("acc", "proj", "g7"));
        assertTrue(GeofenceDao.getGeofences("acc", "proj").isEmpty());
        // After g7 is deleted, "zone/1" still counts but is not listed, so the list is empty while
        // the count is 1.
        assertEquals(1, GeofenceDao.getGeofencesCount("acc", "proj"));
        assertEquals(2, GeofenceDao.getGeofencesCount());
    }

    /**
     * Builds a fence with fixed fields; the listing test checks the URL, page "page1", days [2,
     * 3], reset 60 and key "key".
     */
    private static GeofenceData geofence(String id) {
        GeofenceData data = new GeofenceData();
        data.setId(id);
        data.setLatitude(52.5);
        data.setLongitude(13.4);
        data.setRadius(100f);
        data.setAction(new RegionAction("http://localhost:18089/action", "enter", "Hi", null, "acc", "proj", "page1"));
        data.setTriggerOptions(new RegionTriggerOptions(null, null, Arrays.asList(2, 3), null, 60, "key"));
        return data;
    }
}
