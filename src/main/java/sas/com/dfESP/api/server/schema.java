package sas.com.dfESP.api.server;

import java.util.ArrayList;

/**
 * A schema numbers its fields in two ways, external and internal. The two permutation lists,
 * int2extIndex and ext2intIndex map between those numberings, and the event methods copyByIntID
 * and copyByExtID each take one of them.
 */
public interface schema {
    /**
     * returns the number of fields in an Schema.
     * @return number of fields in a Schema.
     */
    public int getNumFields ();
    /**
     * returns the number of key fields in an Schema.
     * @return number of key fields in a Schema.
     */
    public int getNumKeyFields ();
    /**
     * returns an ArrayList of the field names in an Schema.
     * @return an ArrayList of field names in a Schema.
     */
    public ArrayList<String> getNames ();
    /**
     * returns an ArrayList of the field data types in an Schema.
     * @return an ArrayList of field data types in a Schema.
     */
    public ArrayList<datavar.FieldTypes> getTypes ();
    /**
     * returns an ArrayList of the key fields in an Schema.
     * @return an ArrayList of key fields in a Schema.
     */
    public ArrayList<Boolean> getKeys ();
    /**
     * returns an ArrayList of the external-to-internal permutation indexes.
     * @return an ArrayList of external-to-internal permutation indexes.
     */
    public ArrayList<Integer> getExt2Intperm ();
    /**
     * returns an ArrayList of the internal-to-external permutation indexes.
     * @return an ArrayList of internal-to-external permutation indexes.
     */
    public ArrayList<Integer> getInt2Extperm ();
    /**
     * Serialize an Schema object into a string
     */
    public String serialize ();
    /**
     * Return the external index of the specified internal field index
     * @param internalField
     * @return externalFieldIndex
     */
    public Integer int2extIndex (int internalField);
    /**
     * Return the internal index of the specified external field index
     * @param externalField
     * @return internalFieldIndex
     */
    public Integer ext2intIndex (int externalField);
}
