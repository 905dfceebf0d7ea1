package com.fentanix.imex.impl;

import com.fentanix.api.util.Id;

import java.io.File;

/**
 * Builds hashed relative directory paths from object ids.
 */
public class FilenameHash {
	
	// Define the directory structure type
	public static final int	DIRSTRUCT_FLAT		= 0;	
	/**
	 * Any other type value falls through the switch with one value used, the same as
	 * DIRSTRUCT_FLAT.
	 */
	public static final int	DIRSTRUCT_32_BIT	= 1;
	public static final int	DIRSTRUCT_64_BIT	= 2;
	public static final int	DIRSTRUCT_128_BIT	= 3;
		
	
	public FilenameHash() {}

	
	/**
	 * Create a path based on an Id where directories are to be created, based on the
	 * directory structure type, the number of directories per level and the 
	 * number of bits per slice. Uses the prefix "FN".
	 * 
	 * @param id Object Id that you want to convert to a path
	 * @param type valid types are DIRSTRUCT_FLAT, DIRSTRUCT_32_BIT
	 * (collapses the four 32 bit values into one slice source),
	 * DIRSTRUCT_64_BIT (collapses the 128 bit value into two 32 bit values)
	 * and DIRSTRUCT_128_BIT (no folding of the 128 bit value)
	 * @param dirPerLevel Number of directories at each level.
	 * @param bitsPerSlice Number of bits that create a level in the shredding of the id.
	 * @return The relative path from the given base path directory at which to find the object's
	 * file(s). 
	 */
	public static String getRelativePath(Id id, int type, int dirPerLevel, int bitsPerSlice)
	{
		// Directory names default to the prefix "FN".
		return getRelativePath(id, type, dirPerLevel, bitsPerSlice, "FN");
	}
	
	/**
	 * Create a path based on an Id where directories are to be created, based on the
	 * directory structure type, the number of directories per level and the 
	 * number of bits per slice.
	 * 
	 * @param id Object Id that you want to convert to a path
	 * @param type valid types are DIRSTRUCT_FLAT, DIRSTRUCT_32_BIT
	 * (collapses the four 32 bit values into one slice source),
	 * DIRSTRUCT_64_BIT (collapses the 128 bit value into two 32 bit values)
	 * and DIRSTRUCT_128_BIT (no folding of the 128 bit value)
	 * @param dirPerLevel Number of directories at each level.
	 * @param bitsPerSlice Number of bits that create a level in the shredding of the id.
	 * @param prefix prefix of each directory name
	 * @return The relative path from the given base path directory at which to find the object's
	 * file(s). 
	 */
	public static String getRelativePath(Id id, int type, int dirPerLevel, int bitsPerSlice, String prefix)
	{
		return getRelativePath(id.getBytes(),type,dirPerLevel,bitsPerSlice,prefix);
	}
	
	/**
	 * Create a path based on id bytes where directories are to be created, based on the
	 * directory structure type, the number of directories per level and the 
	 * number of bits per slice.
	 * 
	 * @param idBytes the id byte array from which to build the directory structure
	 * @param type valid types are DIRSTRUCT_FLAT, DIRSTRUCT_32_BIT
	 * (collapses the four 32 bit values into one slice source),
	 * DIRSTRUCT_64_BIT (collapses the 128 bit value into two 32 bit values)
	 * and DIRSTRUCT_128_BIT (no folding of the 128 bit value)
	 * @param dirPerLevel Number of directories at each level.
	 * @param bitsPerSlice Number of bits that create a level in the shredding of the id.
	 * @param prefix prefix of each directory name
	 * @return The relative path from the given base path directory at which to find the object's
	 * file(s). 
	 */
	public static String getRelativePath(byte[] idBytes, int type, int dirPerLevel, int bitsPerSlice, String prefix)
	{	
		// Convert to a 4 int array; the first two values take their bytes in
		// GUID field (little endian) order, the last two in array order.
		int[] values = new int[4];
		// idBytes must hold at least 16 bytes, or the indexing throws
		// ArrayIndexOutOfBoundsException.
		values[0] = ((idBytes[ 3] & 0xff) << 24) | ((idBytes[ 2] & 0xff) << 16) | ((idBytes[ 1] & 0xff) << 8) | (idBytes[ 0] & 0xff);
		values[1] = ((idBytes[ 5] & 0xff) << 24) | ((idBytes[ 4] & 0xff) << 16) | ((idBytes[ 7] & 0xff) << 8) | (idBytes[ 6] & 0xff);
		values[2] = ((idBytes[ 8] & 0xff) << 24) | ((idBytes[ 9] & 0xff) << 16) | ((idBytes[10] & 0xff) << 8) | (idBytes[11] & 0xff);
		values[3] = ((idBytes[12] & 0xff) << 24) | ((idBytes[13] & 0xff) << 16) | ((idBytes[14] & 0xff) << 8) | (idBytes[15] & 0xff);
		
		int valuesUsed = 1;
		switch(type)
		{
			case DIRSTRUCT_FLAT:
				valuesUsed = 1;
				break;
				
			case DIRSTRUCT_32_BIT:
				// The int additions wrap on overflow; the fold only mixes bits and never fails.
				values[0] += values[1];
				values[0] += values[2];
				values[0] += values[3];
				valuesUsed = 1;
				break;
				
			case DIRSTRUCT_64_BIT:
				values[0] += values[2];
				values[1] += values[3];
				valuesUsed = 2;
				break;
				
			case DIRSTRUCT_128_BIT:
				valuesUsed = 4;
				break;
		}

		int bits = valuesUsed * 32;
		// Bits that do not fill a whole slice are dropped; for example, 32 bits at 5 bits per
		// slice give 6 levels and leave 2 bits unused. A bitsPerSlice of 0 throws
		// ArithmeticException, and a value above the bit count gives an empty path.
		int levels = bits / bitsPerSlice;
		// Expect no more than 16 bytes for input or bits
		byte[] bitArray = new byte[128];  
		// Expand each used value into bits, most significant bit first
		int bitCount = 0;
		for(int idxValue = 0; idxValue < valuesUsed; ++idxValue)
		{
			// The mask is bit 31 as a long. It tests the top bit correctly even for negative ints.
			long mask = 2147483648L;
			for(int idx = 0; idx < 32; ++idx)
			{
			   if( 0L == (values[idxValue] & mask) )
			   {
				  bitArray[bitCount]= 0;
			   }
			   else
			   {
				  bitArray[bitCount] = 1;
			   }
			   mask >>= 1;
			   ++bitCount;
			}
		}
		StringBuffer sb = new StringBuffer (256);		
		for (int idx = 0; idx < levels; ++idx)
		{
			long sliceValue = 0L;
			sb.append(prefix);
			
			// Create this level's value
			int offset = idx*bitsPerSlice;
			for( int count = 0; count < bitsPerSlice; ++count )
			{
				sliceValue <<= 1;
				sliceValue |= bitArray[count+offset];
			}
			
			// Fix in case it becomes a negative value
			if(sliceValue < 0L)
			{
				// A slice can only turn negative when bitsPerSlice is 64 or more, which overflows
				// the long.
				sliceValue = -sliceValue;
			}
			
			// Example: flat type with values[0] = 0x12345678, 4 bits per slice and 16 dirs per
			// level gives FN1/FN2/.../FN8/. A dirPerLevel of 0 throws ArithmeticException.
			sb.append( sliceValue % dirPerLevel );
			sb.append( File.separator );
		}
		// The path always ends with a separator, or is empty when there are no levels.
		return( sb.toString() );
	}
	
}
