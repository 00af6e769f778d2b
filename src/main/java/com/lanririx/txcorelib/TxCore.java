package com.lanririx.txcorelib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's core, written in Java (it was a native library): the piano database (pianos, owners,
 * tuning curves, saved results), the current instrument with its curve, per-key results and
 * inharmonicity (IH) data, and the settings. Keys are numbered 1..88 (1 = A0, 49 = A4, 88 = C8).
 * Several threads call it, so every public method is synchronized; getters hand out copies.
 */
public class TxCore {
    private static final int MAX_INSTRUMENTS = 1000;   // getInstrumentCount()[1]
    private static final int MAX_CURVES = 100;         // curves per piano, getInsStretchCount()[1]
    private static final int STRINGS = 88;             // keys of a piano
    private static final short[] DEMO_KEYS = {40, 44, 49, 52};  // C4 E4 A4 C5: tunable unpaid
    private static final short[] DEFAULT_IH_KEYS = {16, 22, 28, 34, 40, 46, 52, 58, 64};
    private static final int[][] PK_CLASSES = {{0}, {0, 6}, {0, 4, 8}, {0, 3, 6, 9}, {0, 2, 4, 5, 7, 9, 11}};
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    // Database files (the cloud backup finds them by these names), then the user status files.
    private static final String[] FILES = {"instruments.dat", "Stretchs0.dat", "insowners.dat", "Records0.dat"};
    private static final String STATUS_FILE = "userstatus.dat", CALIB_FILE = "calibration.dat";

    public TxCore() {
        TxInit((short) 0);
    }

    // ---------------- nested data classes ----------------
    public static class JTxIntFloatStruct { public int txInt; public float txFloat; }

    public static class JTxIntIntFloatStruct { public int txInt1; public int txInt2; public float txFloat; }

    public static class JTxInsInfo {
        public short _InstrumentType;                 // 0 = piano
        public String _szInsBrand = "", _szInsModel = "", _szPID = "";
        public String _PianoLocation = "", _szComment = "";
        public int _lProductDate;                     // year; 0 = unknown
        public long _DetectTime;                      // last tuning, ms epoch; -1 = never
        public long _NextTuningTime;                  // ms epoch; <=0 = none
        public boolean _useStretch;
    }

    public static class JTxInsOwnerInfo {
        public String FirstName = "", LastName = "", Contact = "";   // Contact = telephone
        public short _InstrumentType;
        public String _szInsBrand = "", _szInsModel = "", _szPID = "";
        public void clearOwnerInfo() {
            FirstName = ""; LastName = ""; Contact = "";
            _szInsBrand = ""; _szInsModel = ""; _szPID = "";
        }
    }

    public static class JTXPianoListItem {
        public int insIndex;
        public String brand = "", model = "", pid = "";
        public String contact = "", telephone = "";   // contact = owner name
        public long lastTuningDate, nextTuningDate;   // ms epoch; <=0 = none
        public int produceDate;                       // year
        public boolean untunedPiano;
    }

    public static class JInsStretch {
        public String _szInsBrand = "", _szInsModel = "", _szPID = "";
        public String stretchName = "", stretchComment = "";
        public short[] stretchHars;                   // per key (index = key-1), partial number
        public float[] stretchVals;                   // per key, cents
        public int estimatedResult;                   // TxEstimateInsStretch: 0 = OK
        public JInsStretch(int nStrings) {
            stretchHars = new short[nStrings];
            stretchVals = new float[nStrings];
        }
        public JInsStretch(JInsStretch o) {           // deep copy
            _szInsBrand = o._szInsBrand; _szInsModel = o._szInsModel; _szPID = o._szPID;
            stretchName = o.stretchName; stretchComment = o.stretchComment;
            stretchHars = o.stretchHars == null ? null : o.stretchHars.clone();
            stretchVals = o.stretchVals == null ? null : o.stretchVals.clone();
            estimatedResult = o.estimatedResult;
        }
    }

    public static class JTXInsDetectedRecord {
        public short[] detectedHars;                  // per key; >0 = detected
        public float[] detectedDevs;                  // per key, cents
        private long id;                              // identity for deleteInsDetectRecord
        private String insKey = "";                   // the piano it belongs to, see key()
    }

    public static class JTxHistoryText {
        public String[] brand, model, contact;        // model parallel to brand
        public JTxHistoryText(int nBrand, int nContact) {
            brand = new String[nBrand]; model = new String[nBrand]; contact = new String[nContact];
            Arrays.fill(brand, ""); Arrays.fill(model, ""); Arrays.fill(contact, "");
        }
    }

    // ---------------- state of the current instrument (saved in the user status and, by
    // updateInstrument, in its database record; see workBytes) ----------------
    private JTxInsInfo curIns;        // its info; curIns._useStretch = deviations follow curStretch
    private JInsStretch curStretch;   // its tuning curve, labelled with curIns' brand/model/PID
    private long stretchTime;         // when the curve/IH data were made; 0 = reset
    private float stdFreq;            // A4 reference, Hz
    private int pianoType;            // 0 vertical, 1 grand
    private short bassNum;            // number of bass strings (22..31)
    private int sensitivity;          // detection sensitivity set for this piano
    private int[] detCount;           // per key (index = key-1): finished detections, 0 = no result
    private float[] detCents;         // per key: detected deviation, cents
    private int[] opKeys;             // the prepare keys (ascending) and their deviations when the last of them was
    private float[] opDevs;           // detected (0x800), which overpull works from while the keys get tuned
    private float[] ihB;              // per key: measured inharmonicity coefficient
    private boolean[] ihDone;         // per key: ihB holds measured data
    private short[] ihTable;          // keys measured for IH, ascending

    // ---------------- engine state and settings ----------------
    private short playingKey;         // current key 1..88
    private int appMode;              // 0, 1 tuning, 3 IH, 9 calibration, 10 not-muted pitch
    private int autoMode;             // 0 full auto, 1 semi-auto, 2 fixed key
    private boolean unison;           // unison (beat) tuning
    private short noteFormat;         // 0 Helmholtz, 1 scientific
    private float calibration;        // clock correction in use (relative frequency offset)
    private float calibSaved;         // the kept correction, in CALIB_FILE
    private boolean calibRawNext;     // TxSetCalibrationApp(true,..) sets it: the next TxSetCalibration(0) is the raw-measurement reset, not kept
    private boolean overpull;         // overpull tuning on
    private float maxOverpull;        // cents, 15..99
    private float proportion;         // overpull proportion factor, 0.05..0.99
    private int pkType;               // prepare-key set 0..5
    private int sampleRate;           // TxSetAudioSignalFormat

    // ---------------- database ----------------
    private String dir = ".";
    private final long[] stamps = new long[8];    // lastModified and length of each file when last read/written
    private final List<InsRec> insList = new ArrayList<>();
    private final List<JInsStretch> curves = new ArrayList<>();
    private final List<Owner> owners = new ArrayList<>();
    private final List<JTXInsDetectedRecord> records = new ArrayList<>();

    private static class InsRec { int index; JTxInsInfo info; int ownerId; byte[] work; }

    private static class Owner { int id; String first = "", last = "", contact = ""; }

    // ---------------- (a) init / persistence ----------------
    public synchronized void TxInit(short reserved) {
        // Calibration starts at 0; restoreUserStatus reads the kept value.
        defaults();
        appMode = 0;
        calibration = calibSaved = 0f;
        calibRawNext = false;
        sampleRate = 44100;
    }

    public synchronized void SetFilePath(String dir) {
        this.dir = dir;
        // -1 matches no file, so the next DB call reloads all four files from the new directory.
        Arrays.fill(stamps, -1);
    }

    public synchronized void restoreUserStatus() {
        defaults();
        try (DataInputStream in = input(STATUS_FILE)) {
            if (in.readInt() != 1)
                throw new IOException("format");
            playingKey = in.readShort();
            autoMode = in.readInt();
            unison = in.readBoolean();
            noteFormat = in.readShort();
            overpull = in.readBoolean();
            maxOverpull = in.readFloat();
            proportion = in.readFloat();
            pkType = in.readInt();
            JTxInsInfo ins = readInfo(in);
            // curIns is assigned only after the working data has parsed. Any failure in this block
            // falls back to defaults(), so a half-read status never mixes with the stored piano.
            byte[] w = new byte[in.readInt()];
            in.readFully(w);
            readWork(w);
            curIns = ins;
            label(curStretch, curIns);
        } catch (IOException | RuntimeException e) {
            defaults();   // first run or unreadable: the default piano
        }
        // A status file holding an invalid key falls back to A4.
        if (playingKey < 1 || playingKey > STRINGS)
            playingKey = 49;
        // The calibration file is read independently of the status file; if it is missing or
        // short, 0 is used.
        try (DataInputStream in = input(CALIB_FILE)) {
            calibSaved = in.readFloat();
        } catch (IOException e) {
            calibSaved = 0f;
        }
        calibration = calibSaved;
    }

    public synchronized void storeUserStatus() {
        File t = new File(dir, STATUS_FILE + ".tmp");
        try (DataOutputStream o = output(t)) {
            o.writeInt(1);
            o.writeShort(playingKey);
            o.writeInt(autoMode);
            o.writeBoolean(unison);
            o.writeShort(noteFormat);
            o.writeBoolean(overpull);
            o.writeFloat(maxOverpull);
            o.writeFloat(proportion);
            o.writeInt(pkType);
            writeInfo(o, curIns);
            byte[] w = workBytes();
            o.writeInt(w.length);
            o.write(w);
        } catch (IOException e) {
            return;
        }
        // Written to .tmp and renamed, so a failed write leaves the previous status file in place.
        t.renameTo(new File(dir, STATUS_FILE));
    }

    public synchronized String[] getFileNames() {
        String[] names = new String[FILES.length];
        for (int i = 0; i < FILES.length; i++)
            names[i] = new File(dir, FILES[i]).getAbsolutePath();
        return names;
    }

    // ---------------- (b) instrument database / attributes ----------------
    public synchronized JTxInsInfo TxGetInsInfo() {
        return copy(curIns);
    }

    public synchronized void TxSetInsInfo(JTxInsInfo ins) {
        if (ins == null)
            return;
        curIns = copy(ins);
        // The curve is relabelled to the new identity; the stored record is not touched.
        label(curStretch, curIns);
    }

    public synchronized int TxGetInsType() {
        return curIns._InstrumentType;
    }

    public synchronized void TxSetInsType(short type) {
        // Replaces all working data: curve, results, IH data and piano settings.
        defaultInstrument(type);
    }

    public synchronized int[] getInstrumentCount(short type) {
        sync();
        return new int[]{countIns(type), MAX_INSTRUMENTS};
    }

    public synchronized JTxInsInfo getInstrument(JTxInsInfo key) {
        sync();
        InsRec r = key == null ? null : find(key(key));
        return r == null ? null : copy(r.info);
    }

    /** Stores ins with the current working data; [0]: 0 ok, 1 duplicate, -1 write error, -2 full. */
    public synchronized int[] addInstrument(JTxInsInfo ins, JTxInsOwnerInfo ownerOrNull) {
        sync();
        if (ins == null)
            return new int[]{-1};
        // The limit counts only pianos of the same type.
        if (countIns(ins._InstrumentType) >= MAX_INSTRUMENTS)
            return new int[]{-2};
        // Identity is brand, model and PID; other fields may differ.
        if (find(key(ins)) != null)
            return new int[]{1};
        InsRec r = new InsRec();
        // The new index is the highest stored index + 1, so it is 1 on an empty DB. For example,
        // stored indexes 3 and 7 give 8. Deleting the highest piano lets its index be given out
        // again.
        for (InsRec x : insList)
            r.index = Math.max(r.index, x.index);
        r.index++;
        r.info = copy(ins);
        // A blank owner (all fields empty after trimming) links nothing; id 0 means no owner.
        r.ownerId = hasOwner(ownerOrNull) ? linkOwner(ownerOrNull) : 0;
        r.work = workBytes();
        insList.add(r);
        return new int[]{commit(2, 0) ? 0 : -1};
    }

    /**
     * Updates the record stored as oldIns, with the working data when it is the current instrument.
     * ownerExist: edit the linked owner record itself (all its pianos change); otherwise this piano
     * is linked to an owner with the edited data.
     */
    public synchronized int updateAInstrument(JTxInsInfo newIns, JTxInsInfo oldIns, JTxInsOwnerInfo owner, boolean ownerExist) {
        sync();
        InsRec r = newIns == null || oldIns == null ? null : find(key(oldIns));
        if (r == null)
            return -1;
        String oldKey = key(oldIns), newKey = key(newIns);
        if (!newKey.equals(oldKey) && find(newKey) != null)
            return 1;
        r.info = copy(newIns);
        // The working data goes into the record only when the edited record is the current
        // instrument.
        if (oldKey.equals(key(curIns)))
            r.work = workBytes();
        // When the identity changes, curves and saved results are relabelled so they stay with the
        // piano.
        if (!newKey.equals(oldKey)) {
            for (JInsStretch c : curves)
                if (key(c).equals(oldKey))
                    label(c, newIns);
            for (JTXInsDetectedRecord d : records)
                if (d.insKey.equals(oldKey))
                    d.insKey = newKey;
        }
        // o is taken before ownerId changes. A blank owner unlinks the piano. ownerExist edits the
        // shared owner record, so every piano linked to it shows the change. Otherwise the piano
        // links to a stored owner with the same data, or to a new one.
        Owner o = owner(r.ownerId);
        if (!hasOwner(owner))
            r.ownerId = 0;
        else if (ownerExist && o != null)
            setOwner(o, owner);
        else if (o == null || !sameOwner(o, owner))
            r.ownerId = linkOwner(owner);
        // Drops every owner no piano refers to, including the previous owner after a relink.
        pruneOwners();
        return commit(2, 0, 1, 3) ? 0 : -1;
    }

    /** Saves ins and, when it is the current instrument, its working data into its record. */
    public synchronized void updateInstrument(JTxInsInfo ins, JTxInsOwnerInfo ownerOrNull, boolean flag) {
        sync();
        InsRec r = ins == null ? null : find(key(ins));
        if (r == null)
            return;
        r.info = copy(ins);
        if (key(ins).equals(key(curIns)))
            r.work = workBytes();
        // Unlike updateAInstrument, a blank owner keeps the existing link.
        if (hasOwner(ownerOrNull)) {
            r.ownerId = linkOwner(ownerOrNull);
            pruneOwners();
        }
        commit(2, 0);
    }

    /** Deletes the piano with its curves and saved results; returns the pianos left, -1 on failure. */
    public synchronized int deleteInstrument(JTxInsInfo ins) {
        sync();
        InsRec r = ins == null ? null : find(key(ins));
        if (r == null)
            return -1;
        final String k = key(ins);
        insList.remove(r);
        curves.removeIf(c -> key(c).equals(k));
        records.removeIf(d -> d.insKey.equals(k));
        pruneOwners();
        // The count covers pianos of every type.
        return commit(0, 1, 2, 3) ? insList.size() : -1;
    }

    public synchronized JTxInsOwnerInfo getInsOwner(JTxInsInfo ins) {
        sync();
        if (ins == null)
            return new JTxInsOwnerInfo();
        InsRec r = find(key(ins));
        return ownerInfo(r == null ? null : owner(r.ownerId), ins);
    }

    /** One entry per piano that has an owner; filters (first name, last name, phone, brand): "" = all. */
    public synchronized JTxInsOwnerInfo[] getInsOwnerList(String f1, String f2, String f3, String f4) {
        sync();
        List<JTxInsOwnerInfo> l = new ArrayList<>();
        for (InsRec r : insList) {
            Owner o = owner(r.ownerId);
            if (o != null && match(f1, o.first) && match(f2, o.last) && match(f3, o.contact) && match(f4, r.info._szInsBrand))
                l.add(ownerInfo(o, r.info));
        }
        return l.toArray(new JTxInsOwnerInfo[0]);
    }

    public synchronized boolean isInsOwnerModified(JTxInsOwnerInfo stored, JTxInsOwnerInfo edited) {
        // Both null gives false (not modified); exactly one null gives true.
        if (stored == null || edited == null)
            return stored != edited;
        // Raw strings are compared without trimming, unlike sameOwner; null fields count as "".
        return !(s(stored.FirstName).equals(s(edited.FirstName)) && s(stored.LastName).equals(s(edited.LastName))
                && s(stored.Contact).equals(s(edited.Contact)));
    }

    public synchronized int getOwnerInsNum(JTxInsOwnerInfo owner, short insType) {
        sync();
        if (owner == null)
            return 0;
        InsRec r = find(key(owner._szInsBrand, owner._szInsModel, owner._szPID));
        // The owner id comes from the piano's record, else from the first stored owner with the
        // same trimmed name and phone. With neither, the count is 0.
        int id = r != null && r.ownerId > 0 ? r.ownerId : 0;
        for (Owner o : owners)
            if (id == 0 && sameOwner(o, owner))
                id = o.id;
        int n = 0;
        for (InsRec x : insList)
            if (id > 0 && x.ownerId == id && x.info._InstrumentType == insType)
                n++;
        return n;
    }

    /**
     * The stored pianos matching the filters ("" = any) and the keyword (any part of brand, model,
     * PID, location, memo, owner name or phone, ignoring case). untunedPiano: the next tuning date
     * is set and before scheduleDateMs. languageId 2 (Chinese) writes owner names without a space.
     */
    public synchronized JTXPianoListItem[] getPianoList(int languageId, long scheduleDateMs, String brand, String model, String pid, String keyword) {
        sync();
        // An empty or null keyword matches every piano.
        String kw = s(keyword).trim().toLowerCase(Locale.ROOT);
        List<JTXPianoListItem> l = new ArrayList<>();
        for (InsRec r : insList) {
            JTxInsInfo i = r.info;
            Owner o = owner(r.ownerId);
            String name = o == null ? "" : (languageId == 2 ? o.first + o.last : (o.first + " " + o.last).trim());
            String phone = o == null ? "" : o.contact;
            // Fields are joined with a newline, so a keyword cannot match across two fields.
            String text = String.join("\n", i._szInsBrand, i._szInsModel, i._szPID, i._PianoLocation, i._szComment, name, phone);
            if (!match(brand, i._szInsBrand) || !match(model, i._szInsModel) || !match(pid, i._szPID)
                    || !text.toLowerCase(Locale.ROOT).contains(kw))
                continue;
            JTXPianoListItem it = new JTXPianoListItem();
            it.insIndex = r.index;
            it.brand = i._szInsBrand;
            it.model = i._szInsModel;
            it.pid = i._szPID;
            it.contact = name;
            it.telephone = phone;
            it.lastTuningDate = i._DetectTime;
            it.nextTuningDate = i._NextTuningTime;
            it.produceDate = i._lProductDate;
            // For example, a next date of 0 or -1 never counts as untuned. A date one day before
            // scheduleDateMs does.
            it.untunedPiano = i._NextTuningTime > 0 && i._NextTuningTime < scheduleDateMs;
            l.add(it);
        }
        return l.toArray(new JTXPianoListItem[0]);
    }

    /** Makes the stored piano of item the current instrument, with its working data (kept as is when it already is). */
    public synchronized void selectPianoListItem(JTXPianoListItem item) {
        sync();
        InsRec r = item == null ? null : find(key(item.brand, item.model, item.pid));
        // When the item is already current, the working data in memory is kept rather than
        // replaced by the stored copy.
        if (r == null || key(r.info).equals(key(curIns)))
            return;
        // A fresh state is needed because readWork fills only the stored keys. If reading fails,
        // the piano is still selected, with default working data.
        defaultInstrument(r.info._InstrumentType);
        try {
            readWork(r.work);
        } catch (IOException | RuntimeException e) {
            defaultInstrument(r.info._InstrumentType);
        }
        curIns = copy(r.info);
        label(curStretch, curIns);
    }

    public synchronized JTxHistoryText getHistoryTextList() {
        sync();
        // brand and model follow insList order and may repeat. contact holds only the owners'
        // first names.
        JTxHistoryText h = new JTxHistoryText(insList.size(), owners.size());
        for (int i = 0; i < insList.size(); i++) {
            h.brand[i] = insList.get(i).info._szInsBrand;
            h.model[i] = insList.get(i).info._szInsModel;
        }
        for (int i = 0; i < owners.size(); i++)
            h.contact[i] = owners.get(i).first;
        return h;
    }

    public synchronized int TxGetPianoType() {
        return pianoType;
    }

    public synchronized void TxSetPianoType(int type) {
        pianoType = type;
    }

    public synchronized float TxGetInsStdFreq() {
        return stdFreq;
    }

    public synchronized void TxChangeInsStdFreq(float hz, boolean flag) {
        // Zero or negative frequencies are ignored.
        if (hz > 0)
            stdFreq = hz;
    }

    // ---------------- (c) stretch curves, detected keys, records ----------------
    public synchronized JInsStretch TxGetInsStretch(boolean flag) {
        return new JInsStretch(curStretch);
    }

    public synchronized boolean TxSetInsStretch(JInsStretch s) {
        if (!valid(s))
            return false;
        curStretch = new JInsStretch(s);
        label(curStretch, curIns);
        return true;
    }

    public synchronized void TxEnableInsStretch(boolean on) {
        curIns._useStretch = on;
    }

    public synchronized boolean TxIsInsUseStretch() {
        return curIns._useStretch;
    }

    public synchronized String TxGetInsStretchName() {
        return curStretch.stretchName;
    }

    public synchronized JInsStretch creatNewStretch(JTxInsInfo ins) {
        JInsStretch c = newStretch();
        if (ins != null)
            label(c, ins);
        return c;
    }

    /**
     * Stores a curve; [0]: 0 added, 1 added under a new name (the name was taken), 2 the piano has
     * MAX_CURVES, -1 error. A curve of the current instrument also becomes its curve in use, so a
     * renamed one is what TxGetInsStretchName then reports.
     */
    public synchronized int[] addStretch(JInsStretch s) {
        sync();
        if (!valid(s))
            return new int[]{-1};
        String k = key(s);
        // The limit is checked before any renaming.
        if (countCurves(k) >= MAX_CURVES)
            return new int[]{2};
        JInsStretch c = new JInsStretch(s);
        int status = 0;
        // For example, if "Warm" is taken, "Warm(2)" is tried, then "Warm(3)", and so on, always
        // from the original name.
        if (findCurve(k, c.stretchName) != null) {
            String base = c.stretchName;
            for (int n = 2; findCurve(k, c.stretchName) != null; n++)
                c.stretchName = base + "(" + n + ")";
            status = 1;
        }
        curves.add(c);
        InsRec r = find(k);
        // Only a curve of the current instrument becomes the one in use, and the piano's record is
        // updated to match.
        if (k.equals(key(curIns))) {
            curStretch = new JInsStretch(c);
            curIns._useStretch = true;
            if (r != null) {
                r.info._useStretch = true;
                r.work = workBytes();
            }
        }
        return new int[]{commit(1, 0) ? status : -1};
    }

    /** Replaces the stored curve original; 0 ok, 1 the new name is taken, 2 too many curves, -1 error. */
    public synchronized int updateStretch(JInsStretch edited, JInsStretch original) {
        sync();
        if (!valid(edited) || original == null)
            return -1;
        String k = key(original);
        // other == old when the name is unchanged, which is allowed.
        JInsStretch old = findCurve(k, original.stretchName), other = findCurve(k, edited.stretchName);
        if (other != null && other != old)
            return 1;
        if (old == null && countCurves(k) >= MAX_CURVES)
            return 2;
        JInsStretch c = new JInsStretch(edited);
        // The curve stays with original's piano, whatever piano edited names.
        label(c, original._szInsBrand, original._szInsModel, original._szPID);
        if (old == null)
            curves.add(c);
        else
            curves.set(curves.indexOf(old), c);
        return commit(1) ? 0 : -1;
    }

    /** Makes s the current instrument's curve and stores it (in the curves and the piano's record). */
    public synchronized int updateInsStretch(JInsStretch s) {
        sync();
        if (!valid(s))
            return -1;
        JInsStretch c = new JInsStretch(s);
        label(c, curIns);
        String k = key(curIns);
        // Matched by name, so a curve with the same name is replaced rather than renamed.
        // _useStretch is left as it is.
        JInsStretch old = findCurve(k, c.stretchName);
        if (old == null && countCurves(k) >= MAX_CURVES)
            return 2;
        if (old == null)
            curves.add(c);
        else
            curves.set(curves.indexOf(old), c);
        curStretch = new JInsStretch(c);
        InsRec r = find(k);
        // The record gets the new working data only when the current piano is stored.
        if (r != null)
            r.work = workBytes();
        return commit(1, 0) ? 0 : -1;
    }

    public synchronized boolean deleteStretch(JInsStretch s) {
        sync();
        JInsStretch c = s == null ? null : findCurve(key(s), s.stretchName);
        return c != null && curves.remove(c) && commit(1);
    }

    public synchronized JInsStretch getInsStretch(JInsStretch key) {
        sync();
        JInsStretch c = key == null ? null : findCurve(key(key), key.stretchName);
        return c == null ? null : new JInsStretch(c);
    }

    /** The stored curves; null filters match all, the keyword any part of name, comment or piano. */
    public synchronized JInsStretch[] getInsStretchs(String brand, String model, String pid, String keyword, boolean flag) {
        sync();
        String kw = s(keyword).trim().toLowerCase(Locale.ROOT);
        List<JInsStretch> l = new ArrayList<>();
        for (JInsStretch c : curves) {
            String text = String.join("\n", c.stretchName, c.stretchComment, c._szInsBrand, c._szInsModel, c._szPID);
            // A null filter matches all, but "" matches only an empty field, unlike match() used
            // for pianos.
            if ((brand == null || brand.equals(c._szInsBrand)) && (model == null || model.equals(c._szInsModel))
                    && (pid == null || pid.equals(c._szPID)) && text.toLowerCase(Locale.ROOT).contains(kw))
                l.add(new JInsStretch(c));
        }
        return l.toArray(new JInsStretch[0]);
    }

    public synchronized int[] getInsStretchCount(JTxInsInfo ins) {
        sync();
        return new int[]{ins == null ? 0 : countCurves(key(ins)), MAX_CURVES};
    }

    public synchronized boolean isSameStretch(JInsStretch a, JInsStretch b) {
        return a != null && b != null && key(a).equals(key(b)) && s(a.stretchName).equals(s(b.stretchName));
    }

    public synchronized boolean isSameInsStretch(JTxInsInfo ins, JInsStretch s) {
        return ins != null && s != null && key(ins).equals(key(s));
    }

    /** Installs a curve (one value per key) named name as the current curve, in use. */
    public synchronized boolean setPianoTuningCurve(String name, short[] hars, float[] vals) {
        // Exactly one value per key is required.
        if (hars == null || vals == null || hars.length != STRINGS || vals.length != STRINGS)
            return false;
        curStretch = newStretch();
        label(curStretch, curIns);
        curStretch.stretchName = s(name);
        curStretch.stretchHars = hars.clone();
        curStretch.stretchVals = vals.clone();
        curIns._useStretch = true;
        return true;
    }

    public synchronized void setInsStretchTime(long time) {
        stretchTime = time;
    }

    public synchronized boolean hasInsDetectedKeys() {
        return detectedKeys().length > 0;
    }

    public synchronized int[] getInsDetectedKeyList() {
        return detectedKeys();
    }

    public synchronized float[] getInsDetectedValList() {
        int[] keys = detectedKeys();
        float[] v = new float[keys.length];
        for (int i = 0; i < keys.length; i++)
            v[i] = detCents[keys[i] - 1];
        return v;
    }

    /** The average deviation of all detected keys, cents. */
    public synchronized float getInsPitchOffset() {
        float sum = 0;
        int[] keys = detectedKeys();
        for (int k : keys)
            sum += detCents[k - 1];
        return keys.length == 0 ? 0 : sum / keys.length;
    }

    /** The nearest detected key above (up) or below currentKey; currentKey if there is none. */
    public synchronized int getNextDetectedKey(boolean up, int currentKey) {
        // With detected keys 10, 20 and 30 and currentKey 20, up gives 30 and down gives 10. Keys
        // are ascending, so the last smaller key is the nearest one below.
        int next = currentKey;
        for (int k : detectedKeys())
            if (up ? k > currentKey && (next == currentKey || k < next) : k < currentKey)
                next = k;
        return next;
    }

    /** The saved results of ins, newest first. */
    public synchronized JTXInsDetectedRecord[] getInsDetectRecords(JTxInsInfo ins) {
        sync();
        List<JTXInsDetectedRecord> l = new ArrayList<>();
        // Records are kept in the order they were added (loading keeps the file order), so walking
        // backwards yields the newest first.
        for (int i = records.size() - 1; i >= 0 && ins != null; i--) {
            JTXInsDetectedRecord d = records.get(i);
            if (d.insKey.equals(key(ins))) {
                JTXInsDetectedRecord c = new JTXInsDetectedRecord();
                c.id = d.id;
                c.insKey = d.insKey;
                c.detectedHars = d.detectedHars.clone();
                c.detectedDevs = d.detectedDevs.clone();
                l.add(c);
            }
        }
        return l.toArray(new JTXInsDetectedRecord[0]);
    }

    public synchronized void deleteInsDetectRecord(JTXInsDetectedRecord record) {
        sync();
        // Only the id is compared; the record's other fields are not checked.
        if (record != null && records.removeIf(d -> d.id == record.id))
            commit(3);
    }

    /** Saves the current per-key results as a record of the current instrument. */
    public synchronized void addInsCurDetectRecord() {
        sync();
        JTXInsDetectedRecord d = new JTXInsDetectedRecord();
        // The id is at least the current time and above every stored id. It stays unique and
        // increasing even if the clock goes back.
        d.id = System.currentTimeMillis();
        for (JTXInsDetectedRecord x : records)
            d.id = Math.max(d.id, x.id + 1);
        d.insKey = key(curIns);
        d.detectedHars = new short[STRINGS];
        d.detectedDevs = detCents.clone();
        for (int k = 0; k < STRINGS; k++)
            d.detectedHars[k] = detCount[k] > 0 ? (short) Math.max(1, curStretch.stretchHars[k]) : 0;
        records.add(d);
        commit(3);
    }

    /** {number of detections, deviation in cents} of key; null for a key outside 1..88. */
    public synchronized float[] TxGetInsDetectedDeviation(short key) {
        if (key < 1 || key > STRINGS)
            return null;
        return new float[]{detCount[key - 1], detCents[key - 1]};
    }

    /** The average deviation of the detected prepare keys, cents. */
    public synchronized float TxGetInsAverageDetectDevi() {
        float sum = 0;
        float[] devs = new float[STRINGS];
        // Uses the overpull snapshot when one exists, not the current results.
        int n = prepared(new int[STRINGS], devs);
        for (int i = 0; i < n; i++)
            sum += devs[i];
        return n == 0 ? 0 : sum / n;
    }

    /** Clears the result of key; 0 = all keys. */
    public synchronized void TxResetDetectRecord(short key) {
        if (key == 0) {
            Arrays.fill(detCount, 0);
            Arrays.fill(detCents, 0f);
            // Only a full reset drops the overpull snapshot; clearing a single key keeps it.
            opKeys = new int[0];
        } else if (key >= 1 && key <= STRINGS) {
            detCount[key - 1] = 0;
            detCents[key - 1] = 0f;
        }
    }

    // ---------------- (d) detection settings, calibration ----------------
    public synchronized void TxSetAudioSignalFormat(int sampleRate, int bitsPerSample, float p3, float scope) {
        this.sampleRate = sampleRate;   // the pipe always sends 16-bit samples; p3 and scope are not used
    }

    public synchronized short TxGetInsPlayingString() {
        return playingKey;
    }

    public synchronized boolean TxSetInsPlayingString(short key) {
        if (key < 1 || key > STRINGS)
            return false;
        playingKey = key;
        return true;
    }

    public synchronized void TxChangeAutoDetectMode(int mode) {
        if (mode >= 0 && mode <= 2)
            autoMode = mode;
    }

    public synchronized int TxGetAutoDetectMode() {
        return autoMode;
    }

    public synchronized void TxEnableUnison(boolean on) {
        unison = on;
    }

    public synchronized boolean TxIsUnison() {
        return unison;
    }

    public synchronized void TxSetSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public synchronized int TxGetSensitivity() {
        return sensitivity;
    }

    public synchronized boolean TxIsTrebleString(short key) {
        return key > 64;   // above C6
    }

    /** Keeps the value (CALIB_FILE) unless it is the raw-measurement reset of a calibration pass. */
    public synchronized void TxSetCalibration(float rel) {
        // Any call consumes calibRawNext, raw or not, so only the very next call can be the raw
        // reset.
        boolean raw = calibRawNext && rel == 0f;
        calibRawNext = false;
        calibration = rel;
        if (raw || rel == calibSaved)
            return;
        File t = new File(dir, CALIB_FILE + ".tmp");
        try (DataOutputStream o = output(t)) {
            o.writeFloat(rel);
        } catch (IOException e) {
            return;
        }
        // calibSaved changes only after the rename succeeds, so after a failed write the same
        // value is written again on the next call. calibration takes rel even when it is not kept.
        if (t.renameTo(new File(dir, CALIB_FILE)))
            calibSaved = rel;
    }

    public synchronized float TxGetCalibration() {
        return calibration;
    }

    // ---------------- (e) inharmonicity table ----------------
    public synchronized void TxSetIHHarmonicRedundancy(float a, float b) {
        // IH tolerances of unknown meaning; the IH judgement (Stretch.ihResult) has its own
    }

    public synchronized boolean TxIsIHDetectionComplete() {
        // An empty table never counts as complete.
        return ihTable.length > 0 && getTuningCurveDetectedKeys() == ihTable.length;
    }

    /** The first key of the IH table without IH data; 0 if none. */
    public synchronized short TxGetIHNextString(boolean a, boolean b) {
        for (short k : ihTable)
            if (!ihDone[k - 1])
                return k;
        return 0;
    }

    public synchronized void TxResetStringIH(short key) {
        if (key >= 1 && key <= STRINGS) {
            ihDone[key - 1] = false;
            ihB[key - 1] = 0f;
        }
    }

    public synchronized void TxResetIHAllStrings() {
        Arrays.fill(ihDone, false);
        Arrays.fill(ihB, 0f);
    }

    /** Sets the keys measured for IH (kept ascending, no repeats); 0 accepted, -1 a bad key. */
    public synchronized int TxSetIHDetectStringTable(short[] keys) {
        if (keys == null || keys.length == 0)
            return -1;
        // Works on a copy, so the caller's array is left as is. For example, {40, 16, 40, 22}
        // becomes {16, 22, 40}. Only the ends need a range check once sorted. ihDone and ihB are
        // left as they are.
        short[] t = keys.clone();
        Arrays.sort(t);
        if (t[0] < 1 || t[t.length - 1] > STRINGS)
            return -1;
        int n = 0;
        // Removes repeats in place; each kept key is compared with the last kept one.
        for (short k : t)
            if (n == 0 || t[n - 1] != k)
                t[n++] = k;
        ihTable = Arrays.copyOf(t, n);
        return 0;
    }

    public synchronized int[] getPianoTuningCurveKeys() {
        int[] keys = new int[ihTable.length];
        for (int i = 0; i < keys.length; i++)
            keys[i] = ihTable[i];
        return keys;
    }

    public synchronized int TxGetTuningCurveDetectionStrings() {
        return ihTable.length;
    }

    public synchronized int getTuningCurveDetectedKeys() {
        int n = 0;
        for (short k : ihTable)
            if (ihDone[k - 1])
                n++;
        return n;
    }

    // ---------------- (f) overpull settings ----------------
    public synchronized boolean TxIsOverpull() {
        return overpull;
    }

    public synchronized void TxEnableOverpull(boolean on) {
        overpull = on;
    }

    public synchronized float TxGetMaxOverpull() {
        return maxOverpull;
    }

    public synchronized void TxSetMaxOverpull(float v) {
        maxOverpull = v;
    }

    public synchronized float TxGetOverpullProportionFactor() {
        return proportion;
    }

    public synchronized void TxSetOverpullProportionFactor(float f) {
        proportion = f;
    }

    public synchronized int TxGetOverpullPKType() {
        return pkType;
    }

    public synchronized void TxSetOverpullPrepareKeys(int type) {
        if (type >= 0 && type <= 5)
            pkType = type;
    }

    public synchronized short[] TxGetOverpullPreparedKeys() {
        return prepareKeys();
    }

    /** The first prepare key without a result; 0 if none. */
    public synchronized short TxGetOverpullNextUnPreparedKey() {
        for (short k : prepareKeys())
            if (detCount[k - 1] == 0)
                return k;
        return 0;
    }

    public synchronized int TxGetOverpullUnPreparedKeys() {
        int n = 0;
        for (short k : prepareKeys())
            if (detCount[k - 1] == 0)
                n++;
        return n;
    }

    public synchronized short TxGetInsBassNum() {
        return bassNum;
    }

    public synchronized void TxSetInsBassNum(short n) {
        bassNum = n;
    }

    // ---------------- (g) app mode, notation, misc ----------------
    public synchronized int TxGetAppMode() {
        return appMode;
    }

    public synchronized void TxSetAppMode(int mode) {
        appMode = mode;
    }

    public synchronized void TxSetInsNoteformat(short format) {
        noteFormat = format;
    }

    /**
     * The note name of key: scientific ("A4", "C#4") or Helmholtz as used in Chinese notation
     * ("A2", "C1", "C", "c", "c1" = middle C, "a1" = A4, ... "c5").
     */
    public synchronized String TxGetNoteSymbal(short key, short a, short b, boolean c) {
        if (key < 1 || key > STRINGS)
            return "";
        // Key 49: midi 69, octave 69/12-1 = 4, NOTES[9] = "A", so "A4" or, in Helmholtz, "a1". Key
        // 1: midi 21, octave 0, giving "A2". Key 40: midi 60, giving "c1". Key 88: midi 108,
        // octave 8, giving "c5".
        int midi = key + 20, octave = midi / 12 - 1;
        String n = NOTES[midi % 12];
        if (noteFormat == 1)
            return n + octave;
        if (octave <= 2)
            return octave == 2 ? n : n + (2 - octave);
        n = n.toLowerCase(Locale.ROOT);
        return octave == 3 ? n : n + (octave - 3);
    }

    public synchronized short TxGetInsStringCount() {
        return STRINGS;
    }

    public synchronized short[] TxGetDemoStrings() {
        return DEMO_KEYS.clone();
    }

    // ---------------- internals ----------------
    private void defaults() {
        defaultInstrument((short) 0);
        playingKey = 49;
        autoMode = 0;
        unison = false;
        noteFormat = 0;
        overpull = false;
        maxOverpull = 30f;
        proportion = 0.25f;
        pkType = 0;
    }

    /** A fresh instrument of type: no name, A4 = 440 Hz, no curve in use, no results, no IH data. */
    private void defaultInstrument(short type) {
        curIns = new JTxInsInfo();
        curIns._InstrumentType = type;
        curStretch = newStretch();
        stretchTime = 0;
        stdFreq = 440f;
        pianoType = 0;
        bassNum = 26;
        sensitivity = 5;
        detCount = new int[STRINGS];
        detCents = new float[STRINGS];
        opKeys = new int[0];
        opDevs = new float[0];
        ihB = new float[STRINGS];
        ihDone = new boolean[STRINGS];
        ihTable = DEFAULT_IH_KEYS.clone();
    }

    private static JInsStretch newStretch() {
        JInsStretch c = new JInsStretch(STRINGS);
        // Partial 1 and 0 cents on every key: the blank curve workBytes leaves unwritten.
        Arrays.fill(c.stretchHars, (short) 1);
        return c;
    }

    /** The current instrument's working data as stored in the user status and its DB record. */
    private byte[] workBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream o = new DataOutputStream(bytes)) {
            o.writeFloat(stdFreq);
            o.writeInt(pianoType);
            o.writeShort(bassNum);
            o.writeInt(sensitivity);
            o.writeLong(stretchTime);
            // For example, a curve straight from newStretch (no name, no comment, every partial 1,
            // every value 0 cents) is blank, and only the flag true is written.
            boolean blank = curStretch.stretchName.isEmpty() && curStretch.stretchComment.isEmpty();
            for (int k = 0; k < STRINGS; k++)
                blank &= curStretch.stretchVals[k] == 0f && curStretch.stretchHars[k] == 1;
            o.writeBoolean(blank);   // a blank curve (as newStretch makes it) is not written
            if (!blank)
                writeStretch(o, curStretch);
            int[] keys = detectedKeys();
            // At most 88 keys, so the count fits in a byte.
            o.writeByte(keys.length);
            for (int k : keys) {
                o.writeByte(k);
                o.writeInt(detCount[k - 1]);
                o.writeFloat(detCents[k - 1]);
            }
            // The count must equal the number of keys written by the loop below.
            o.writeByte(count(ihDone));
            for (int k = 1; k <= STRINGS; k++)
                if (ihDone[k - 1]) {
                    o.writeByte(k);
                    o.writeFloat(ihB[k - 1]);
                }
            o.writeShort(ihTable.length);
            for (short k : ihTable)
                o.writeShort(k);
            o.writeByte(opKeys.length);
            for (int i = 0; i < opKeys.length; i++) {
                o.writeByte(opKeys[i]);
                o.writeFloat(opDevs[i]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);   // not thrown by a byte array stream
        }
        return bytes.toByteArray();
    }

    /**
     * Sets only the keys listed in w, so detCount, detCents, ihB and ihDone must already be
     * cleared; both callers run defaults() or defaultInstrument() first. A key byte of 0 or above
     * 88 indexes out of range and throws, which callers treat as unreadable data.
     */
    private void readWork(byte[] w) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(w));
        stdFreq = in.readFloat();
        pianoType = in.readInt();
        bassNum = in.readShort();
        sensitivity = in.readInt();
        stretchTime = in.readLong();
        // True means blank, as workBytes writes it, and the curve is rebuilt with newStretch.
        curStretch = in.readBoolean() ? newStretch() : readStretch(in);
        // A stored curve of any other length would break per-key indexing by key-1.
        if (curStretch.stretchVals.length != STRINGS)
            throw new IOException("format");
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int k = in.readUnsignedByte() - 1;
            detCount[k] = in.readInt();
            detCents[k] = in.readFloat();
        }
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int k = in.readUnsignedByte() - 1;
            ihDone[k] = true;
            ihB[k] = in.readFloat();
        }
        ihTable = new short[in.readShort()];
        for (int i = 0; i < ihTable.length; i++)
            ihTable[i] = in.readShort();
        opKeys = new int[in.readUnsignedByte()];
        opDevs = new float[opKeys.length];
        for (int i = 0; i < opKeys.length; i++) {
            opKeys[i] = in.readUnsignedByte();
            opDevs[i] = in.readFloat();
        }
    }

    private static void writeInfo(DataOutputStream o, JTxInsInfo i) throws IOException {
        o.writeShort(i._InstrumentType);
        // Null is written as "". writeUTF throws for a string over 65535 encoded bytes, which
        // fails the whole save.
        for (String t : new String[]{i._szInsBrand, i._szInsModel, i._szPID, i._PianoLocation, i._szComment})
            o.writeUTF(s(t));
        o.writeInt(i._lProductDate);
        o.writeLong(i._DetectTime);
        o.writeLong(i._NextTuningTime);
        o.writeBoolean(i._useStretch);
    }

    private static JTxInsInfo readInfo(DataInputStream in) throws IOException {
        JTxInsInfo i = new JTxInsInfo();
        i._InstrumentType = in.readShort();
        i._szInsBrand = in.readUTF();
        i._szInsModel = in.readUTF();
        i._szPID = in.readUTF();
        i._PianoLocation = in.readUTF();
        i._szComment = in.readUTF();
        i._lProductDate = in.readInt();
        i._DetectTime = in.readLong();
        i._NextTuningTime = in.readLong();
        i._useStretch = in.readBoolean();
        return i;
    }

    private static void writeStretch(DataOutputStream o, JInsStretch c) throws IOException {
        for (String t : new String[]{c._szInsBrand, c._szInsModel, c._szPID, c.stretchName, c.stretchComment})
            o.writeUTF(s(t));
        o.writeShort(c.stretchVals.length);
        for (int k = 0; k < c.stretchVals.length; k++) {
            o.writeShort(c.stretchHars[k]);
            o.writeFloat(c.stretchVals[k]);
        }
    }

    private static JInsStretch readStretch(DataInputStream in) throws IOException {
        String[] t = new String[5];
        for (int i = 0; i < t.length; i++)
            t[i] = in.readUTF();
        // The curve length comes from the file; readWork checks it is 88.
        JInsStretch c = new JInsStretch(in.readShort());
        label(c, t[0], t[1], t[2]);
        c.stretchName = t[3];
        c.stretchComment = t[4];
        for (int k = 0; k < c.stretchVals.length; k++) {
            c.stretchHars[k] = in.readShort();
            c.stretchVals[k] = in.readFloat();
        }
        return c;
    }

    /** Reloads each DB file that changed on disk since this core last read or wrote it. */
    private void sync() {
        for (int i = 0; i < FILES.length; i++) {
            File f = new File(dir, FILES[i]);
            // stamps[2*i] and stamps[2*i+1] belong to FILES[i]. A missing file reports 0 and 0, so
            // once its list is cleared it is not read again until the file appears. The -1 set by
            // SetFilePath or a failed commit forces a re-read.
            if (f.lastModified() == stamps[2 * i] && f.length() == stamps[2 * i + 1])
                continue;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
                load(i, in);
            } catch (IOException | RuntimeException e) {
                // A missing, truncated or wrong-format file empties its list, so DB calls then see
                // no entries of that kind.
                list(i).clear();   // missing or unreadable
            }
            stamps[2 * i] = f.lastModified();
            stamps[2 * i + 1] = f.length();
        }
    }

    /**
     * The index follows FILES: 0 pianos, 1 curves, 2 owners, 3 records. The numbers given to
     * commit, save and load mean these.
     */
    private List<?> list(int i) {
        return i == 0 ? insList : i == 1 ? curves : i == 2 ? owners : records;
    }

    @SuppressWarnings("unchecked")
    private void load(int i, DataInputStream in) throws IOException {
        if (in.readInt() != 1)
            throw new IOException("format");
        List<Object> l = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) {
            if (i == 0) {
                InsRec r = new InsRec();
                r.index = in.readInt();
                r.info = readInfo(in);
                r.ownerId = in.readInt();
                r.work = new byte[in.readInt()];
                in.readFully(r.work);
                l.add(r);
            } else if (i == 1) {
                l.add(readStretch(in));
            } else if (i == 2) {
                Owner o = new Owner();
                o.id = in.readInt();
                o.first = in.readUTF();
                o.last = in.readUTF();
                o.contact = in.readUTF();
                l.add(o);
            } else {
                JTXInsDetectedRecord d = new JTXInsDetectedRecord();
                d.id = in.readLong();
                d.insKey = in.readUTF();
                d.detectedHars = new short[in.readShort()];
                d.detectedDevs = new float[d.detectedHars.length];
                for (int k = 0; k < d.detectedHars.length; k++) {
                    d.detectedHars[k] = in.readShort();
                    d.detectedDevs[k] = in.readFloat();
                }
                l.add(d);
            }
        }
        // The list is replaced only after the whole file has been parsed.
        list(i).clear();
        ((List<Object>) list(i)).addAll(l);
    }

    /** Writes the given DB files at once; on a failure the next lookup re-reads the disk. */
    private boolean commit(int... files) {
        boolean ok = true;
        for (int i : files)
            ok &= save(i);
        if (!ok)
            Arrays.fill(stamps, -1);
        return ok;
    }

    private boolean save(int i) {
        File f = new File(dir, FILES[i]), t = new File(dir, FILES[i] + ".tmp");
        try (DataOutputStream o = output(t)) {
            o.writeInt(1);
            o.writeInt(list(i).size());
            for (Object x : list(i)) {
                if (x instanceof InsRec) {
                    InsRec r = (InsRec) x;
                    o.writeInt(r.index);
                    writeInfo(o, r.info);
                    o.writeInt(r.ownerId);
                    o.writeInt(r.work.length);
                    o.write(r.work);
                } else if (x instanceof JInsStretch) {
                    writeStretch(o, (JInsStretch) x);
                } else if (x instanceof Owner) {
                    Owner w = (Owner) x;
                    o.writeInt(w.id);
                    o.writeUTF(w.first);
                    o.writeUTF(w.last);
                    o.writeUTF(w.contact);
                } else {
                    JTXInsDetectedRecord d = (JTXInsDetectedRecord) x;
                    o.writeLong(d.id);
                    o.writeUTF(d.insKey);
                    o.writeShort(d.detectedHars.length);
                    for (int k = 0; k < d.detectedHars.length; k++) {
                        o.writeShort(d.detectedHars[k]);
                        o.writeFloat(d.detectedDevs[k]);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        // Writing to .tmp and then renaming leaves the previous file in place when the write
        // fails.
        if (!t.renameTo(f))
            return false;
        // Stamped after the rename, so the next sync does not read back this core's own write.
        stamps[2 * i] = f.lastModified();
        stamps[2 * i + 1] = f.length();
        return true;
    }

    private DataInputStream input(String name) throws IOException {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dir, name))));
    }

    private static DataOutputStream output(File f) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    }

    private static String s(String t) {
        return t == null ? "" : t;
    }

    private static boolean match(String filter, String value) {
        // An empty or null filter matches anything; otherwise the match is exact and
        // case-sensitive.
        return s(filter).isEmpty() || s(filter).equals(value);
    }

    /** A piano's identity: brand, model and PID. */
    private static String key(String brand, String model, String pid) {
        // The '\n' separator keeps ("ab", "c", "") apart from ("a", "bc", ""). Null parts count as
        // "".
        return s(brand) + '\n' + s(model) + '\n' + s(pid);
    }

    private static String key(JTxInsInfo i) {
        return key(i._szInsBrand, i._szInsModel, i._szPID);
    }

    private static String key(JInsStretch c) {
        return key(c._szInsBrand, c._szInsModel, c._szPID);
    }

    private static void label(JInsStretch c, String brand, String model, String pid) {
        c._szInsBrand = s(brand);
        c._szInsModel = s(model);
        c._szPID = s(pid);
    }

    private static void label(JInsStretch c, JTxInsInfo i) {
        label(c, i._szInsBrand, i._szInsModel, i._szPID);
    }

    private static boolean valid(JInsStretch c) {
        return c != null && c.stretchVals != null && c.stretchHars != null
                && c.stretchVals.length == STRINGS && c.stretchHars.length == STRINGS;
    }

    private static JTxInsInfo copy(JTxInsInfo i) {
        JTxInsInfo c = new JTxInsInfo();
        c._InstrumentType = i._InstrumentType;
        c._szInsBrand = s(i._szInsBrand);
        c._szInsModel = s(i._szInsModel);
        c._szPID = s(i._szPID);
        c._PianoLocation = s(i._PianoLocation);
        c._szComment = s(i._szComment);
        c._lProductDate = i._lProductDate;
        c._DetectTime = i._DetectTime;
        c._NextTuningTime = i._NextTuningTime;
        c._useStretch = i._useStretch;
        return c;
    }

    private InsRec find(String key) {
        for (InsRec r : insList)
            if (key(r.info).equals(key))
                return r;
        return null;
    }

    private int countIns(short type) {
        int n = 0;
        for (InsRec r : insList)
            if (r.info._InstrumentType == type)
                n++;
        return n;
    }

    private JInsStretch findCurve(String key, String name) {
        for (JInsStretch c : curves)
            if (key(c).equals(key) && c.stretchName.equals(s(name)))
                return c;
        return null;
    }

    private int countCurves(String key) {
        int n = 0;
        for (JInsStretch c : curves)
            if (key(c).equals(key))
                n++;
        return n;
    }

    private static int count(boolean[] a) {
        int n = 0;
        for (boolean b : a)
            if (b)
                n++;
        return n;
    }

    private int[] detectedKeys() {
        int n = 0;
        int[] keys = new int[STRINGS];
        for (int k = 1; k <= STRINGS; k++)
            if (detCount[k - 1] > 0)
                keys[n++] = k;
        return Arrays.copyOf(keys, n);
    }

    /** The keys of the prepare-key set pkType (by pitch class: 0 C, 1 C F#, 2 C E G#, 3 C D# F# A, 4 white keys, 5 all). */
    private short[] prepareKeys() {
        short[] keys = new short[STRINGS];
        int n = 0;
        for (int k = 1; k <= STRINGS; k++) {
            // A pkType past the table (5) selects every key. (k+20)%12 is the pitch class with 0 =
            // C. For example, key 40 gives 60%12 = 0, so C4 is in sets 0..4; key 10 gives 30%12 =
            // 6, which is F#1. Keys come out ascending.
            boolean in = pkType >= PK_CLASSES.length;
            for (int pc = 0; !in && pc < PK_CLASSES[pkType].length; pc++)
                in = PK_CLASSES[pkType][pc] == (k + 20) % 12;
            if (in)
                keys[n++] = (short) k;
        }
        return Arrays.copyOf(keys, n);
    }

    /** The detected prepare keys and their deviations, as kept at the last one's detection if they were; their number. */
    private int prepared(int[] keys, float[] devs) {
        // The snapshot takes precedence while it exists. TxResetDetectRecord(0) and a fresh
        // instrument clear it. Callers pass arrays of 88.
        if (opKeys.length > 0) {
            System.arraycopy(opKeys, 0, keys, 0, opKeys.length);
            System.arraycopy(opDevs, 0, devs, 0, opKeys.length);
            return opKeys.length;
        }
        int n = 0;
        for (short k : prepareKeys())
            if (detCount[k - 1] > 0) {
                keys[n] = k;
                devs[n++] = detCents[k - 1];
            }
        return n;
    }

    private Owner owner(int id) {
        for (Owner o : owners)
            if (id > 0 && o.id == id)
                return o;
        return null;
    }

    private static boolean hasOwner(JTxInsOwnerInfo e) {
        // An owner whose fields are all empty after trimming counts as none.
        return e != null && !(s(e.FirstName).trim().isEmpty() && s(e.LastName).trim().isEmpty() && s(e.Contact).trim().isEmpty());
    }

    private static boolean sameOwner(Owner o, JTxInsOwnerInfo e) {
        return o.first.equals(s(e.FirstName).trim()) && o.last.equals(s(e.LastName).trim()) && o.contact.equals(s(e.Contact).trim());
    }

    private static void setOwner(Owner o, JTxInsOwnerInfo e) {
        o.first = s(e.FirstName).trim();
        o.last = s(e.LastName).trim();
        o.contact = s(e.Contact).trim();
    }

    /** The id of the stored owner with e's name and phone, added if there is none. */
    private int linkOwner(JTxInsOwnerInfo e) {
        // Owners match on trimmed name and phone. A new owner gets the highest id + 1, so 1 when
        // there are none.
        int id = 0;
        for (Owner o : owners) {
            if (sameOwner(o, e))
                return o.id;
            id = Math.max(id, o.id);
        }
        Owner o = new Owner();
        o.id = id + 1;
        setOwner(o, e);
        owners.add(o);
        return o.id;
    }

    private void pruneOwners() {
        // Runs after any relink or delete, so no stored owner is left unreferenced.
        owners.removeIf(o -> insList.stream().noneMatch(r -> r.ownerId == o.id));
    }

    private static JTxInsOwnerInfo ownerInfo(Owner o, JTxInsInfo i) {
        // With no owner the names are empty, but the piano fields are still filled in.
        JTxInsOwnerInfo e = new JTxInsOwnerInfo();
        if (o != null) {
            e.FirstName = o.first;
            e.LastName = o.last;
            e.Contact = o.contact;
        }
        e._InstrumentType = i._InstrumentType;
        e._szInsBrand = s(i._szInsBrand);
        e._szInsModel = s(i._szInsModel);
        e._szPID = s(i._szPID);
        return e;
    }

    // ================= SIGNAL PROCESSING =================
    // Live detection, IH and curves, overpull, calibration. They work on the state fields above: playingKey, appMode, autoMode, unison,
    // sensitivity, calibration/calibRawNext, stdFreq, curIns._useStretch, curStretch, detCount/
    // detCents, ihB/ihDone/ihTable, pianoType, bassNum, maxOverpull, proportion, prepareKeys().

    // The detector measures partial har(k) of key k against har(k) * ref(k): the standard pitch in
    // equal temperament plus the curve's cents when the curve is in use (IH: partials 4/3/2/1, no curve).
    private final Detector det = new Detector() {
        int har(int k) {
            // The curve's partial applies only while the curve is in use; otherwise the
            // fundamental is measured.
            return appMode == 3 ? Stretch.har(k) : curIns._useStretch ? curStretch.stretchHars[k - 1] : 1;
        }

        double ref(int k) {
            boolean c = appMode != 3 && curIns._useStretch;
            // Key 49 with no curve gives stdFreq. Key 61 gives 2 * stdFreq. A curve value of +5
            // cents multiplies the result by 2^(5/1200).
            return stdFreq * Math.pow(2, (k - 49) / 12.0 + (c ? curStretch.stretchVals[k - 1] / 1200.0 : 0));
        }
    };
    private final JTxIntFloatStruct signal = new JTxIntFloatStruct();

    /** Arms a detection pass; a non-zero mode also becomes the app mode, 0 keeps the current one. */
    public synchronized void TxSetDetection(int mode) {
        if (mode != 0)
            appMode = mode;
        det.fs = sampleRate;
        det.arm();
    }

    public synchronized JTxIntFloatStruct TxDetectAudioSignal(int sample) {
        // Settings are copied on every sample, so a change takes effect from the next sample.
        det.key = playingKey;
        det.autoMode = autoMode;
        det.appMode = appMode;
        det.unison = unison;
        det.sens = sensitivity;
        det.cal = calibration;
        // The same signal object is returned on every call, and the next call overwrites its
        // contents.
        signal.txInt = det.feed(sample);
        signal.txFloat = det.value;
        // The detector may move to another key (auto modes), and the current key follows it.
        playingKey = (short) det.key;
        return signal;
    }

    /**
     * The result of the pass that returned 0x4000. Tuning: stored as the key's result, 0x800 when the
     * last prepare key gets its first one (the prepare keys' deviations are then kept for overpull); IH (mode 3): txInt2 = the IH code and the key's B kept; calibration
     * (mode 9): txFloat = measured / reference - 1.
     */
    public synchronized JTxIntIntFloatStruct TxFinishDetect() {
        JTxIntIntFloatStruct r = new JTxIntIntFloatStruct();
        r.txInt1 = det.finish();
        r.txFloat = det.value;
        int k = playingKey - 1;
        if (appMode == 3) {
            float[] out = new float[2];
            // k is key-1, so (k-48)/12 equals (key-49)/12, the key's fundamental in equal
            // temperament. For example, key 61 at 440 Hz gives 880 Hz. A pass flagged 0x40 gets
            // code 7 without being measured.
            r.txInt2 = (r.txInt1 & 0x40) != 0 ? 7 : Stretch.ihResult(det.partialFreqs(), stdFreq * Math.pow(2, (k - 48) / 12.0), ihB[k], out);
            r.txInt1 = Stretch.ihFlags(r.txInt2, out[1]);
            r.txFloat = det.lastDev = out[1];
            // B is kept for codes 0..2, but only code 1 marks the key as done.
            if (r.txInt2 <= 2)
                ihB[k] = out[0];
            ihDone[k] |= r.txInt2 == 1;
        } else if (appMode != 9 && (r.txInt1 & 0x40) == 0) {
            detCents[k] = r.txFloat;
            if (!curIns._useStretch)   // no tuning curve gives this key a value: suggest detecting one
                r.txInt1 |= 0x1000;
            // detCount[k]++ == 0 holds only for the key's first result since the last reset. The
            // snapshot is therefore taken once, when the last prepare key that had no result gets
            // one. binarySearch relies on prepareKeys() returning keys in ascending order.
            if (detCount[k]++ == 0 && overpull && Arrays.binarySearch(prepareKeys(), playingKey) >= 0 && TxGetOverpullUnPreparedKeys() == 0) {
                r.txInt1 |= 0x800;
                int[] keys = new int[STRINGS];
                float[] devs = new float[STRINGS];
                // opKeys is emptied first so that prepared() collects the keys from detCents
                // rather than returning the previous snapshot. The new snapshot then holds every
                // prepare key with its deviation as it stands at this moment.
                opKeys = new int[0];
                int n = prepared(keys, devs);
                opKeys = Arrays.copyOf(keys, n);
                opDevs = Arrays.copyOf(devs, n);
            }
        }
        return r;
    }

    /** {min, max} of the last block of samples, in 16-bit units. */
    public synchronized int[] TxGetAudioAMP() {
        return new int[]{det.ampMin, det.ampMax};
    }

    public synchronized short TxGetPartialQuality() {
        return det.quality();
    }

    public synchronized float TxGetDetectedDeviation() {
        return det.lastDev;
    }

    public synchronized int TxGetValidDetectCounts() {
        return det.valid;
    }

    public synchronized boolean TxIsFirstDet() {
        return det.first;
    }

    /** Measures partial har (1..16) of the playing key (key 0 or the playing key) until the key changes. */
    public synchronized boolean TxChangeDetectHar(short key, short har) {
        // Key 0 means the playing key.
        if (key != 0 && key != playingKey || har < 1 || har > 16)
            return false;
        det.harOverride = har;
        return true;
    }

    public synchronized int TxGetDetectHarIndex() {
        return det.harOverride > 0 ? det.harOverride : det.har(playingKey);
    }

    public synchronized void TxChangeCurrentHarRefFreq(float cents) {
        det.preset[playingKey] += cents;
    }

    public synchronized void TxSetCalibrationApp(boolean on, float refHz) {
        calibRawNext = on;
        // Turning it off only clears the flag; the reference frequency stays as it was.
        if (on)
            det.calRef = refHz;
    }

    /** Accepts the playing key's IH measured so far as done; 0 = done, 1 = nothing measured. */
    public synchronized int TxSetIHStringComplete() {
        // binarySearch needs ihTable in ascending order. ihB > 0 means something has been measured
        // for the key.
        if (Arrays.binarySearch(ihTable, playingKey) < 0 || ihB[playingKey - 1] <= 0)
            return 1;
        ihDone[playingKey - 1] = true;
        return 0;
    }

    /** Drops key (0 = the playing key) from the IH table; the keys 16, 28, 40, 52, 64 and the last two stay. */
    public synchronized boolean TxRemoveIHString(short key) {
        short k = key == 0 ? playingKey : key;
        int i = Arrays.binarySearch(ihTable, k);
        // The table never drops below two keys, and the listed keys are never removed.
        if (i < 0 || ihTable.length <= 2 || Arrays.binarySearch(new short[]{16, 28, 40, 52, 64}, k) >= 0)
            return false;
        // For example, removing 22 from {16, 22, 28} copies 16, then 28, giving {16, 28}.
        short[] t = new short[ihTable.length - 1];
        System.arraycopy(ihTable, 0, t, 0, i);
        System.arraycopy(ihTable, i + 1, t, i, t.length - i);
        ihTable = t;
        return true;
    }

    /** A curve from the table keys' IH; estimatedResult -1 while the table is not done or has under 2 keys. */
    public synchronized JInsStretch TxEstimateInsStretch() {
        JInsStretch c = creatNewStretch(curIns);
        float[] b = new float[STRINGS];
        // Keys outside the table give Stretch.estimate a B of 0.
        for (short k : ihTable)
            b[k - 1] = ihDone[k - 1] ? ihB[k - 1] : 0;
        if (ihTable.length < 2 || getTuningCurveDetectedKeys() < ihTable.length)
            c.estimatedResult = -1;
        else
            Stretch.estimate(b, c.stretchHars, c.stretchVals);
        return c;
    }

    public synchronized JInsStretch TxAdjustStretch(JInsStretch s, float deltaCents, short key, short leftRange, short rightRange) {
        JInsStretch c = new JInsStretch(s);
        Stretch.adjust(c.stretchVals, deltaCents, key, leftRange, rightRange);
        return c;
    }

    /** Cents to pull key past its target, from the detected prepare keys (see Stretch.overpull). */
    public synchronized float TxGetOverpull(short key) {
        int[] keys = new int[STRINGS];
        float[] devs = new float[STRINGS];
        int n = prepared(keys, devs);
        // Uses the snapshot keys when there are any, otherwise the prepare keys detected so far.
        return Stretch.overpull(key, Arrays.copyOf(keys, n), Arrays.copyOf(devs, n), proportion, maxOverpull, bassNum, pianoType);
    }
}
