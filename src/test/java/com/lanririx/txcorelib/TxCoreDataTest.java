/*
 * Checks TxCore's piano database through its public methods. The tests cover adding, updating and
 * deleting pianos with owners, the 1000-piano limit, searching the piano list, named curves,
 * persistence in files and getters that return copies. Each test gets its core from open, which
 * initialises it, points it at the temporary folder and restores status, so every test starts from
 * an empty folder. The persistence test opens a second core on the same folder to read what the
 * first one stored. The helpers piano, owner and item build inputs and pick list entries by brand.
 */
package com.lanririx.txcorelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of TxCore's piano database, curve store and data files. */
public class TxCoreDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TxCore core;

    @Before
    public void setUp() {
        // A fresh core per test, bound to a folder that JUnit empties between tests.
        core = open();
    }

    private TxCore open() {
        TxCore c = new TxCore();
        c.TxInit((short) 0);
        // The path is set before restoreUserStatus so that the restore reads this folder; calling
        // open again on the same folder yields a core that sees the earlier core's files.
        c.SetFilePath(folder.getRoot().getPath());
        c.restoreUserStatus();
        return c;
    }

    private TxCore.JTxInsInfo piano(String brand, String model, String pid) {
        // Starting from the current piano info keeps every field except brand, model and PID, and
        // those three are what the duplicate checks below compare.
        TxCore.JTxInsInfo ins = core.TxGetInsInfo();
        ins._szInsBrand = brand;
        ins._szInsModel = model;
        ins._szPID = pid;
        return ins;
    }

    private TxCore.JTxInsOwnerInfo owner(String name, String phone) {
        TxCore.JTxInsOwnerInfo o = new TxCore.JTxInsOwnerInfo();
        o.FirstName = name;
        o.Contact = phone;
        return o;
    }

    private TxCore.JTXPianoListItem item(TxCore.JTXPianoListItem[] list, String brand) {
        // Returns the first entry whose brand matches, or null; it.brand is dereferenced, so an
        // entry with a null brand would throw.
        for (TxCore.JTXPianoListItem it : list)
            if (it.brand.equals(brand))
                return it;
        return null;
    }

    @Test
    public void firstRunHasAnUnstoredDefaultPianoAndDuplicatesAreRefused() {
        // Before anything is added, the current piano is not in the database; the pair from
        // getInstrumentCount is the stored count followed by the maximum.
        assertNull(core.getInstrument(core.TxGetInsInfo()));
        assertEquals(440f, core.TxGetInsStdFreq(), 0f);
        assertEquals(88, core.TxGetInsStringCount());
        assertArrayEquals(new int[]{0, 1000}, core.getInstrumentCount((short) 0));

        // The first element of the result is 0 when the piano is added, 1 for a duplicate
        // brand+model+PID, whether or not an owner is given, and -2 when the database is full.
        assertEquals(0, core.addInstrument(piano("Yamaha", "U1", "123"), null)[0]);
        assertEquals(1, core.addInstrument(piano("Yamaha", "U1", "123"), owner("Ann", "555"))[0]);
        assertEquals(0, core.addInstrument(piano("Yamaha", "U1", "124"), null)[0]);
        // renaming a piano onto another's brand+model+PID is refused too
        assertEquals(1, core.updateAInstrument(piano("Yamaha", "U1", "124"), piano("Yamaha", "U1", "123"), owner("", ""), false));
        // Only the two distinct PIDs were stored.
        assertEquals(2, core.getInstrumentCount((short) 0)[0]);
    }

    @Test
    public void theMaximumCountIsEnforced() {
        // 1000 distinct brands fill the database exactly to its maximum, so the next add returns
        // -2.
        for (int i = 0; i < 1000; i++)
            assertEquals(0, core.addInstrument(piano("B" + i, "", ""), null)[0]);
        assertArrayEquals(new int[]{1000, 1000}, core.getInstrumentCount((short) 0));
        assertEquals(-2, core.addInstrument(piano("one more", "", ""), null)[0]);
    }

    @Test
    public void oneOwnerIsSharedBySeveralPianos() {
        core.addInstrument(piano("Yamaha", "U1", "1"), owner("Ann", "555"));
        // The same name and contact for a second piano link both pianos to one owner record, which
        // getOwnerInsNum counts as 2.
        core.addInstrument(piano("Kawai", "K3", "2"), owner("Ann", "555"));
        TxCore.JTxInsOwnerInfo ann = core.getInsOwner(piano("Yamaha", "U1", "1"));
        assertEquals("555", ann.Contact);
        assertEquals(2, core.getOwnerInsNum(ann, (short) 0));
        assertEquals(2, core.getInsOwnerList("", "", "", "").length);
        // An unknown piano yields an owner with an empty FirstName rather than null.
        assertEquals("", core.getInsOwner(piano("none", "", "")).FirstName);

        // changing the shared owner record changes it for both pianos
        assertTrue(core.isInsOwnerModified(ann, owner("Ann", "777")));
        // The final true writes the change into the shared record, so the Kawai sees the new
        // contact; with false below, the Yamaha gets its own record and Ann keeps only the Kawai.
        assertEquals(0, core.updateAInstrument(piano("Yamaha", "U1", "1"), piano("Yamaha", "U1", "1"), owner("Ann", "777"), true));
        assertEquals("777", core.getInsOwner(piano("Kawai", "K3", "2")).Contact);
        // changing it for one piano only leaves the other with the old data
        assertEquals(0, core.updateAInstrument(piano("Yamaha", "U1", "1"), piano("Yamaha", "U1", "1"), owner("Bob", "888"), false));
        assertEquals("Ann", core.getInsOwner(piano("Kawai", "K3", "2")).FirstName);
        assertEquals(1, core.getOwnerInsNum(core.getInsOwner(piano("Kawai", "K3", "2")), (short) 0));
    }

    @Test
    public void deletingTheLastPianoLeavesAnEmptyDatabase() {
        core.addInstrument(piano("Yamaha", "U1", "1"), owner("Ann", "555"));
        core.addInstrument(piano("Kawai", "K3", "2"), null);
        // creatNewStretch makes a curve for the Kawai, which addStretch stores under the name
        // mine.
        TxCore.JInsStretch curve = core.creatNewStretch(piano("Kawai", "K3", "2"));
        curve.stretchName = "mine";
        core.addStretch(curve);

        // deleteInstrument returns 1 while pianos remain, 0 when the last one goes and -1 when the
        // piano is absent; Ann disappears with the Yamaha since she owned nothing else.
        assertEquals(1, core.deleteInstrument(piano("Yamaha", "U1", "1")));
        assertEquals(0, core.getInsOwnerList("", "", "", "").length);
        assertEquals(0, core.deleteInstrument(piano("Kawai", "K3", "2")));
        assertEquals(-1, core.deleteInstrument(piano("Kawai", "K3", "2")));
        // The empty database also drops the Kawai's curve and all history brands; getInsStretchs
        // with null filters lists every curve.
        assertEquals(0, core.getPianoList(0, 0, "", "", "", "").length);
        assertEquals(0, core.getInsStretchs(null, null, null, null, false).length);
        assertEquals(0, core.getHistoryTextList().brand.length);
    }

    @Test
    public void pianosAreFoundByKeywordAndUntunedDate() {
        TxCore.JTxInsInfo a = piano("Yamaha", "U1", "1");
        // Next tuning times are compared with getPianoList's second argument: 1000 lies before
        // 3000, so the Yamaha is flagged untuned, and the Kawai at 5000 is not.
        a._NextTuningTime = 1000;
        a._PianoLocation = "Music School";
        core.addInstrument(a, owner("Ann", "555-1"));
        TxCore.JTxInsInfo b = piano("Kawai", "K3", "2");
        b._NextTuningTime = 5000;
        core.addInstrument(b, null);

        // The last argument matches location, owner name and contact regardless of case, so music
        // and ann find the Yamaha; the third argument filters by brand.
        assertEquals("Yamaha", core.getPianoList(1, 0, "", "", "", "music")[0].brand);
        assertEquals("Ann", core.getPianoList(1, 0, "", "", "", "ann")[0].contact);
        assertEquals(1, core.getPianoList(1, 0, "", "", "", "555-1").length);
        assertEquals(1, core.getPianoList(1, 0, "Kawai", "", "", "").length);
        assertEquals(0, core.getPianoList(1, 0, "", "", "", "Steinway").length);

        TxCore.JTXPianoListItem[] list = core.getPianoList(1, 3000, "", "", "", "");
        assertTrue(item(list, "Yamaha").untunedPiano);
        assertFalse(item(list, "Kawai").untunedPiano);
    }

    @Test
    public void aClashingCurveNameIsStoredRenamed() {
        core.addInstrument(piano("Yamaha", "U1", "1"), null);
        core.TxSetInsInfo(piano("Yamaha", "U1", "1"));
        short[] hars = new short[88];
        float[] vals = new float[88];
        // An all-zero curve named Default becomes the current piano's curve.
        assertTrue(core.setPianoTuningCurve("Default", hars, vals));
        // The first element is 0 when the curve is stored under its own name and 1 when the name
        // is taken and the curve is stored under a numbered variant.
        assertEquals(0, core.addStretch(core.TxGetInsStretch(false))[0]);
        assertEquals(1, core.addStretch(core.TxGetInsStretch(false))[0]);
        // the current curve was the one added, so it carries the new name
        assertEquals("Default(2)", core.TxGetInsStretchName());
        assertTrue(core.TxIsInsUseStretch());
        assertEquals(2, core.getInsStretchCount(core.TxGetInsInfo())[0]);

        // Renaming Default(2) back onto the existing name through updateStretch is refused with 1.
        TxCore.JInsStretch edited = core.TxGetInsStretch(false);
        edited.stretchName = "Default";
        assertEquals(1, core.updateStretch(edited, core.TxGetInsStretch(false)));
    }

    @Test
    public void dataSurviveANewCoreAndAReplacedFileIsSeen() throws Exception {
        core.addInstrument(piano("Yamaha", "U1", "1"), owner("Ann", "555"));
        core.TxSetInsInfo(piano("Yamaha", "U1", "1"));
        core.TxChangeInsStdFreq(442f, false);
        core.TxSetInsPlayingString((short) 40);
        // updateInstrument writes 442 Hz and key 40 into the Yamaha's record, and storeUserStatus
        // saves the current selection.
        core.updateInstrument(core.TxGetInsInfo(), null, false);
        core.storeUserStatus();
        // The first file name is the piano database; the copy taken before the Kawai is added
        // holds only the Yamaha.
        File pianos = new File(core.getFileNames()[0]);
        assertTrue(pianos.getName().contains("instruments"));
        File backup = folder.newFile("backup");
        Files.copy(pianos.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        core.addInstrument(piano("Kawai", "K3", "2"), null);

        // A second core on the same folder reads what the first one stored: the selected piano,
        // its pitch, its key and its owner, plus the Kawai added after the status was saved.
        TxCore again = open();
        assertEquals("Yamaha", again.TxGetInsInfo()._szInsBrand);
        assertEquals(442f, again.TxGetInsStdFreq(), 0f);
        assertEquals(40, again.TxGetInsPlayingString());
        assertNotNull(again.getInstrument(again.TxGetInsInfo()));
        assertEquals(2, again.getPianoList(0, 0, "", "", "", "").length);
        assertEquals("Ann", again.getInsOwner(again.TxGetInsInfo()).FirstName);

        // a restore puts the older file in place: the next lookup sees it
        Files.copy(backup.toPath(), pianos.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(1, again.getPianoList(0, 0, "", "", "", "").length);
        // After TxSetInsType(0) the pitch reads 440; selecting the list item reloads the Yamaha's
        // stored 442 from the restored file.
        again.TxSetInsType((short) 0);
        assertEquals(440f, again.TxGetInsStdFreq(), 0f);
        again.selectPianoListItem(again.getPianoList(0, 0, "", "", "", "")[0]);
        assertEquals(442f, again.TxGetInsStdFreq(), 0f);
    }

    @Test
    public void gettersHandOutCopies() {
        core.addInstrument(piano("Yamaha", "U1", "1"), null);
        core.TxSetInsInfo(piano("Yamaha", "U1", "1"));
        // Writing into a returned object must not reach the core's data, and each getter below is
        // checked the same way.
        core.TxGetInsInfo()._szInsBrand = "changed";
        assertEquals("Yamaha", core.TxGetInsInfo()._szInsBrand);
        core.getInstrument(piano("Yamaha", "U1", "1"))._szInsModel = "changed";
        assertEquals("U1", core.getInstrument(piano("Yamaha", "U1", "1"))._szInsModel);

        core.setPianoTuningCurve("c", new short[88], new float[88]);
        core.addStretch(core.TxGetInsStretch(false));
        core.TxGetInsStretch(false).stretchVals[0] = 9f;
        assertEquals(0f, core.TxGetInsStretch(false).stretchVals[0], 0f);
        TxCore.JInsStretch key = core.TxGetInsStretch(false);
        core.getInsStretch(key).stretchVals[1] = 9f;
        assertEquals(0f, core.getInsStretch(key).stretchVals[1], 0f);

        // The current detection record is stored, so getInsDetectRecords has an entry to change.
        core.addInsCurDetectRecord();
        core.getInsDetectRecords(core.TxGetInsInfo())[0].detectedDevs[2] = 9f;
        assertEquals(0f, core.getInsDetectRecords(core.TxGetInsInfo())[0].detectedDevs[2], 0f);
        core.TxGetDemoStrings()[0] = 1;
        // The first demo string still reads 40 after the returned array was changed.
        assertEquals(40, core.TxGetDemoStrings()[0]);
    }
}
