/*
 * Keeps a set of include flags in a BitSet, where each IncludeOption constant names one bit
 * position from 1 to 25. A set is built from an array of options or parsed from text of '0' and
 * '1' characters, and stringValue writes that same text form back out. The methods andNot and or
 * work on a clone and return it, so neither the receiver nor the argument changes. The toString
 * text is cached in a field, and unSet and clone reset that cache.
 */
package com.fentanix.imex.manifest;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.ToString;

import java.util.BitSet;

public class IncludeOptions implements Cloneable {
    /**
     * Bit i is set when the option whose bitIndex is i is included; no constant uses bit 0, but
     * parsed text can still set it.
     */
    private BitSet value = new BitSet();
    /**
     * Cached toString text; null means it must be rebuilt on the next toString call.
     */
    private String string;
    
    /**
     * A null array gives an empty set, and a repeated option simply sets the same bit again; a
     * null element fails with NullPointerException when its bitIndex is read.
     */
    public IncludeOptions( IncludeOption[] options ) {
        if ( options != null ) {
            for ( int i = 0; i < options.length; i++ ) {
                value.set( options[i].bitIndex );
            } 
        }
    }
    
    /**
     * Starts from an empty instance and swaps in the parsed set, so "0101" yields bits 1 and 3,
     * which are CONTENT_OF_FOLDER and ANNOTATIONS.
     */
    public static IncludeOptions valueOf( String bits ) {
        BitSet bs = parse( bits );
        IncludeOptions opts = new IncludeOptions( null );
        opts.value = bs;
        return opts;
    }
    
    /**
     * BitSet.length() is one past the highest set bit, so trailing zeros are dropped and an empty
     * set gives ""; for example, parsing "010100" and calling this returns "0101", and bit 0
     * always takes the first character.
     */
    public String stringValue() {
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < value.length(); i++ ) {
            if ( value.get( i ) ) {
                sb.append( "1" );
            } else {
                sb.append( "0" );
            }
        }

        return sb.toString();
    }
    
    private static BitSet parse( String bits ) {
        // Null or empty text gives an empty set.
        int size = bits != null ? bits.length() : 0;
        // The size only sets the initial capacity; it does not fix the length that stringValue
        // later reports.
        BitSet set = new BitSet( size );
        
        if ( size == 0 ) return set;
        
        for ( int i = 0; i < size; i++ ) {
            char c = bits.charAt( i );
            // Any character other than '0' or '1' is skipped but still uses up a position, so "x1"
            // sets only bit 1.
            switch ( c ) {
                case '0':
                    set.set( i, false );
                    break;
                case '1':
                    set.set( i, true );
                    break;
            }
        }
        
        return set;
    }
    
    public boolean isSet( IncludeOption io ) {
        return value.get( io.bitIndex );
    }
    
    /**
     * Clearing the cache makes the next toString reflect the removed bit.
     */
    public void unSet( IncludeOption io ) {
        value.clear( io.bitIndex );
        string = null;
    }
    
    public IncludeOptions andNot( IncludeOptions incOpts ) {
        // The clone owns its own BitSet, so the change below touches only the copy, and the copy's
        // cached text starts out null.
        IncludeOptions newIncOpts = (IncludeOptions) this.clone();
        // Keeps the bits set here but not in the argument, so "0111" andNot "0010" gives "0101".
        newIncOpts.value.andNot( incOpts.value );
        return newIncOpts;
    }
    
    public IncludeOptions or( IncludeOptions incOpts ) {
        IncludeOptions newIncOpts = (IncludeOptions) this.clone();
        // Combines the bits of both, so "0101" or "0010" gives "0111".
        newIncOpts.value.or( incOpts.value );
        return newIncOpts;
    }
    
    public int cardinality() {
        return value.cardinality();
    }

    public Object clone() {
        try {
            // super.clone copies the field references, so both objects would share one BitSet
            // until value is replaced on the next line.
            IncludeOptions inc = (IncludeOptions) super.clone();
            // Without this copy, andNot and or would change the original's bits as well.
            inc.value = (BitSet) value.clone();
            // The copy's bits change after cloning, so copying the cached text would leave it
            // stale.
            inc.string = null;
            return inc;
        } catch(CloneNotSupportedException ex) {
            // Because the class implements Cloneable, super.clone does not throw here; the checked
            // exception is still wrapped in an unchecked EngineRuntimeException.
            throw new EngineRuntimeException( ex, ExceptionCode.E_OBJECT_CLONE_FAILED, null );
        }
    }

    /**
     * With a private constructor, only the constants declared below exist; IncludeOptions reads
     * their package-private bitIndex directly.
     */
    public static class IncludeOption {
        int bitIndex;
        
        private IncludeOption( int bitIndex ) {
            this.bitIndex = bitIndex;
        }
        
        /**
         * Each value is the BitSet position and also the character index in stringValue text.
         */
        public final static int CONTENT_OF_FOLDER_AS_INT                      = 1;
        public final static int DOCUMENT_VERSIONS_AS_INT                      = 2;
        public final static int ANNOTATIONS_AS_INT                            = 3;
        public final static int SUBSCRIPTIONS_AS_INT                          = 4;
        public final static int EVENT_ACTIONS_AS_INT                          = 5;
        public final static int LIFE_CYCLE_POLICIES_AS_INT                    = 6;
        public final static int LIFE_CYCLE_ACTIONS_AS_INT                     = 7;
        public final static int CLASSES_AS_INT                                = 8;
        public final static int SYSTEM_CLASSES_AS_INT                         = 9;
        public final static int PROPERTY_TEMPLATES_AS_INT                     = 10;
        public final static int CVLS_AS_INT                                   = 11;
        public final static int RELATIONSHIP_TO_CONTAINING_FOLDERS_AS_INT     = 12;
        public final static int USER_DEFINED_OBJECTS_AS_INT                   = 13;
        public final static int SECURITY_OBJECTS_AS_INT                       = 14;
        public final static int COMPOUND_DOCUMENTS_AS_INT                     = 15;
        public final static int SUB_FOLDERS_AS_INT                            = 16;
        public final static int SUB_CLASSES_AS_INT                            = 17;
        public final static int MARKING_SET_AS_INT                            = 18;
        public final static int PARENT_FOLDERS_AS_INT                         = 19;
        public final static int CHANGE_PREPROCESSOR_ACTIONS_AS_INT            = 20;
        public final static int DOCUMENT_COMMENTS_AS_INT                      = 21;
        public final static int FOLLOWERS_AS_INT                              = 22;
        public final static int RECOMMENDATIONS_AS_INT                        = 23;
        public final static int TAGS_AS_INT                                   = 24;
        public final static int USER_THUMBNAILS_AS_INT                        = 25;
                
        public final static IncludeOption CONTENT_OF_FOLDER                 = new IncludeOption( CONTENT_OF_FOLDER_AS_INT );
        public final static IncludeOption DOCUMENT_VERSIONS                 = new IncludeOption( DOCUMENT_VERSIONS_AS_INT );
        public final static IncludeOption ANNOTATIONS                       = new IncludeOption( ANNOTATIONS_AS_INT );
        public final static IncludeOption SUBSCRIPTIONS                     = new IncludeOption( SUBSCRIPTIONS_AS_INT );
        public final static IncludeOption EVENT_ACTIONS                     = new IncludeOption( EVENT_ACTIONS_AS_INT );
        public final static IncludeOption LIFE_CYCLE_POLICIES               = new IncludeOption( LIFE_CYCLE_POLICIES_AS_INT );
        public final static IncludeOption LIFE_CYCLE_ACTIONS                = new IncludeOption( LIFE_CYCLE_ACTIONS_AS_INT );
        public final static IncludeOption CLASSES                           = new IncludeOption( CLASSES_AS_INT );
        public final static IncludeOption SYSTEM_CLASSES                    = new IncludeOption( SYSTEM_CLASSES_AS_INT );
        public final static IncludeOption PROPERTY_TEMPLATES                = new IncludeOption( PROPERTY_TEMPLATES_AS_INT );
        public final static IncludeOption CVLS                              = new IncludeOption( CVLS_AS_INT );
        public final static IncludeOption RELATIONSHIP_TO_CONTAINING_FOLDERS= new IncludeOption( RELATIONSHIP_TO_CONTAINING_FOLDERS_AS_INT );
        public final static IncludeOption USER_DEFINED_OBJECTS              = new IncludeOption( USER_DEFINED_OBJECTS_AS_INT );
        public final static IncludeOption SECURITY_OBJECTS                  = new IncludeOption( SECURITY_OBJECTS_AS_INT );
        public final static IncludeOption COMPOUND_DOCUMENTS                = new IncludeOption( COMPOUND_DOCUMENTS_AS_INT );
        public final static IncludeOption SUB_FOLDERS                       = new IncludeOption( SUB_FOLDERS_AS_INT );
        public final static IncludeOption SUB_CLASSES                       = new IncludeOption( SUB_CLASSES_AS_INT );
        public final static IncludeOption MARKING_SET                       = new IncludeOption( MARKING_SET_AS_INT );
        public final static IncludeOption PARENT_FOLDERS                    = new IncludeOption( PARENT_FOLDERS_AS_INT );
        public final static IncludeOption CHANGE_PREPROCESSOR_ACTIONS       = new IncludeOption( CHANGE_PREPROCESSOR_ACTIONS_AS_INT );
        public final static IncludeOption DOCUMENT_COMMENTS                 = new IncludeOption( DOCUMENT_COMMENTS_AS_INT );
        public final static IncludeOption FOLLOWERS                         = new IncludeOption( FOLLOWERS_AS_INT );
        public final static IncludeOption RECOMMENDATIONS                   = new IncludeOption( RECOMMENDATIONS_AS_INT );
        public final static IncludeOption TAGS                              = new IncludeOption( TAGS_AS_INT );
        public final static IncludeOption USER_THUMBNAILS                   = new IncludeOption( USER_THUMBNAILS_AS_INT );
    }

    /**
     * The text is built on the first call and reused until the options change.
     */
    public String toString()
    {
        // The cache is filled on the first call and returned unchanged after that; unSet and clone
        // set it back to null, which forces a rebuild.
        String s;
        if (this.string == null) {
            // The text is the ToString output, then a space, then the bit text from stringValue.
            this.string = (ToString.toString(this) + " " + stringValue());
            s = this.string;
        } else {
            s = this.string;
        }

        return s;
    }
}
