package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.LongVector;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.naming.document.D2S;
import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.naming.document.TextToStructure;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extracts structures from a document with
 * {@link beldetia.naming.document.D2S documentToStructure}.
 * 
 * The records are instances of its own MRecord implementation
 * {@link LoadedMolRecord}, which holds the extracted molecule.
 * Record positions are taken from the byte positions stored by
 * <code>D2S</code> (see {@link DocumentToStructureOptions#saveBytePosition}).
 * 
 * In order to minimize memory consumption, this class retains only the
 * last 1000 molecules. Structures farther in the past are reduced to their
 * properties, including the source text, and are reimported when sought.
 * Properties of structures farther back than 20000 are dropped, so seeking
 * back to those is not allowed.
 */
public class D2SRecordReader extends AbstractMRecordReader {

    /** The algorithm used for the time consuming extraction. */
    private D2S d2s;
    /**
     * Structures found so far. Older entries are replaced by null and
     * their properties are kept in {@link #properties}.
     */
    private ArrayList<Molecule> structures = new ArrayList<Molecule>();
    /**
     * Indexed like structures; an entry is filled only once its structure is reclaimed, and it is
     * set to null when dropped.
     */
    private ArrayList<HashMap<String, Object>> properties = new ArrayList<HashMap<String, Object>>();
    /** Byte position stored for the molecule at the corresponding index; used as the end of its record. */
    private LongVector filePositions = new LongVector();
    /** Index of the next molecule to be returned. */
    private int position;
    /** After having read more than this amount of molecules, the flat file representation will be read from the properties. */
    public static final int MAX_KEPT_STRUCTURES = 1000;
    /** After having read more than this amount of molecules, the memory representation will be forgotten. */
    static final int MAX_KEPT_RECORDS = 20000;
    /** The d2s options, without the "d2s:" prefix of the format string. */
    private final String d2sOptions;

    public D2SRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
        // "d2s:opts" leaves opts, and a bare "d2s" means no options; any other string is passed on
        // unchanged.
        if(opts != null && opts.startsWith("d2s:")){
            opts = opts.substring("d2s:".length());
        } else if("d2s".equals(opts)){
            opts = null;
        }
        d2sOptions = opts;
        DocumentToStructureOptions options;
        try {
            options = D2SOptionParser.parseOptions(opts);
        } catch (D2SOptionParser.UnknownOptionException e) {
            throw new IOException(e);
        }
        // The byte positions are required, because nextRecord takes the record boundaries from
        // them.
        options.saveBytePosition = true;
        d2s = new D2S(istr, options);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        Molecule next = ensure(position);
        if(next == null)
            return null;
        // A record spans from the previous molecule's byte position to its own; the first starts
        // at 0.
        long prevPos = position==0? 0 : filePositions.get(position-1);
        long filePos = filePositions.get(position);
        position++;
        MRecord res = new LoadedMolRecord(next, prevPos, filePos);
        return res;
    }


    /**
     * Returns the structure at the given index, reading further structures
     * from the document as needed. Structures no longer kept in memory are
     * reimported from their source text.
     * 
     * @param target The index of the requested structure.
     * @return The structure, or null at the end of the document.
     */
    private Molecule ensure(int target) throws IOException {
        while(structures.size() <= target){
            Molecule m = d2s.read();
            if(m == null)
                return null; //end of file

            structures.add(m);

            // For example, at size 1000 index 0 is reclaimed, and at 1001 index 1.
            if(structures.size() >= MAX_KEPT_STRUCTURES)
                reclaimMemory(structures.size() - MAX_KEPT_STRUCTURES);

            if(structures.size() >= MAX_KEPT_RECORDS){
                        // At size 20000 index 0 loses its properties. That slot exists because
                        // reclaimMemory filled it at size 1000.
                        properties.set((int)(structures.size() - MAX_KEPT_RECORDS), null);
            }

            // A missing "byte" property yields position 0.
            Long filePos = (Long)m.properties().getObject("byte");
            if(filePos == null)
                filePos = 0L;
            filePositions.add((long)filePos);

            if(logger.isLoggable(Level.FINEST)){
                logger.finest("Loaded structure #"+structures.size());
            }
            if(structures.size()==target+1)
                return m;
        }

        // Reached only when target had been read earlier.
        Molecule saved = structures.get(target);
        if(saved != null)
            return saved;


        // props is null for an index whose properties were dropped; seek refuses such indexes.
        HashMap<String, Object> props = properties.get(target);
        String sourceText = (String)props.get("text");
        // The reimported molecule is not stored back, so every later visit reimports it again.
        List<Molecule> mols = TextToStructure.extract(sourceText, d2sOptions);

        Molecule res;
        // Anything but exactly one result yields an empty molecule named by its source text.
        if(mols.size()==1)
            res = mols.get(0);
        else {
            logger.warning("Could not reimport source text: "+sourceText);
            res = new Molecule();
            res.setName(sourceText);
        }
        // Saved properties overwrite those produced by the reimport.
        for(Map.Entry<String, Object> e: props.entrySet()){
            res.properties().setObject(e.getKey(), e.getValue());
        }
        return res;
    }



    private void reclaimMemory(int rank){
        // The old structure is returned by set, and its properties are copied before it is
        // released.
        Molecule m = structures.set(rank, null);
        MPropertyContainer propCon = m.properties();
        HashMap<String, Object> props = new HashMap<String, Object>(propCon.size());
        for(String key: propCon.getKeys()){
            props.put(key, propCon.getObject(key));
        }
        set(properties, rank, props);
    }


    /**
     * Pads the list with nulls up to rank.
     */
    private <T> void set(List<T> list, int rank, T value){
        while(list.size() <= rank)
            list.add(null);
        list.set(rank, value);
    }


    @Override
    public void close(){
        d2s.close();
        super.close();
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping costs the same extraction as reading.
        return nextRecord();
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void seek(long p, int lcount, int k) throws IOException {
        // Only the record index k is used. A forward seek is always accepted, and ensure reads on
        // to reach it.
        if(k < position && structures.get(k) == null && properties.get(k) == null){
            throw new IOException("Cannot seek backwards by more than "+MAX_KEPT_RECORDS+" structures");
        }
        position = k;
    }

    static class LoadedMolRecord extends MRecord{
        final Molecule molecule;

        LoadedMolRecord(Molecule m, long fileStartPosition, long fileEndPosition){
            super(fileStartPosition, fileEndPosition, 0, m.getName(), m.properties(), null);
            molecule = m;
            // Clears the internal byte position once the record has taken its positions.
            m.properties().setObject("byte", null);
        }

        @Override
        public String getMolString() {
            try {
                // The record text is the molecule exported as MRV, or null if export fails.
                return MolExporter.exportToFormat(molecule, "mrv");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not convert structure to MRV", e);
                return null;
            }
        }
    }


    private static final Logger logger = LoggingUtil.getLogger(D2SRecordReader.class);
}
