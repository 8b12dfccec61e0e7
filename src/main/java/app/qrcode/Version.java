/*
 * Holds a fixed table of 30 symbol versions, each with a width and height, two alignment-pattern
 * values and an error-correction block layout. The static initializer builds the table once, and
 * the private constructor derives each version's total codeword count from its blocks.
 * getVersionForDimensions looks up a version by its exact width and height. ECBlocks groups one or
 * two ECB entries that share one error-correction count per block, and the getters return the
 * stored values unchanged.
 */
package app.qrcode;

import com.google.zxing.FormatException;

/**
 * Instances exist only in VERSIONS, because the constructor is private; each version is one shared
 * object whose fields are all final.
 */
public final class Version
{
 
	// VERSION NUMBER //////////////////////////////////////////////////////////
	private final int                   versionNumber;
 
	// DIMENSIONS //////////////////////////////////////////////////////////////
	private final int                          dimensionWidth;
	private final int                         dimensionHeight;
 
	// ALIGNMENT PATTERN POSITIONS /////////////////////////////////////////////
	private final int                 alignmentPatternX;
	/**
	 * For versions 1 to 9, each alignment value is the dimension minus 2 (10 gives 8); larger
	 * versions hold smaller values, such as 14 for 32.
	 */
	private final int                 alignmentPatternY;
 
	// ERROR CORRECTION BLOCKS /////////////////////////////////////////////////
	private final ECBlocks                          ecBlocks;
	/**
	 * Sum of count × (data codewords + error-correction codewords) over all block groups.
	 */
	private final int                         totalCodewords; // calculated
 
	// VERSIONS ////////////////////////////////////////////////////////////////
	private static final Version[]                  VERSIONS;
 
 
 
	static
	{
		// Versions 1 to 24 are square, from 10 × 10 up to 144 × 144; versions 25 to 30 are
		// rectangular, with height greater than width, such as 8 × 18.
		VERSIONS =
			new Version[] {
				new Version( 1, 10, 10,  8,  8, new ECBlocks( 5, new ECB( 1,  3)                       )),
				new Version( 2, 12, 12, 10, 10, new ECBlocks( 7, new ECB( 1,  5)                       )),
				new Version( 3, 14, 14, 12, 12, new ECBlocks(10, new ECB( 1,  8)                       )),
				new Version( 4, 16, 16, 14, 14, new ECBlocks(12, new ECB( 1, 12)                       )),
				new Version( 5, 18, 18, 16, 16, new ECBlocks(14, new ECB( 1, 18)                       )),
				new Version( 6, 20, 20, 18, 18, new ECBlocks(18, new ECB( 1, 22)                       )),
				new Version( 7, 22, 22, 20, 20, new ECBlocks(20, new ECB( 1, 30)                       )),
				new Version( 8, 24, 24, 22, 22, new ECBlocks(24, new ECB( 1, 36)                       )),
				new Version( 9, 26, 26, 24, 24, new ECBlocks(28, new ECB( 1, 44)                       )),
				new Version(10, 32, 32, 14, 14, new ECBlocks(36, new ECB( 1, 62)                       )),
				new Version(11, 36, 36, 16, 16, new ECBlocks(42, new ECB( 1, 86)                       )),
				new Version(12, 40, 40, 18, 18, new ECBlocks(48, new ECB( 1,114)                       )),
				new Version(13, 44, 44, 20, 20, new ECBlocks(56, new ECB( 1,144)                       )),
				new Version(14, 48, 48, 22, 22, new ECBlocks(68, new ECB( 1,174)                       )),
				new Version(15, 52, 52, 24, 24, new ECBlocks(42, new ECB( 2,102)                       )),
				new Version(16, 64, 64, 14, 14, new ECBlocks(56, new ECB( 2,140)                       )),
				new Version(17, 72, 72, 16, 16, new ECBlocks(36, new ECB( 4, 92)                       )),
				new Version(18, 80, 80, 18, 18, new ECBlocks(48, new ECB( 4,114)                       )),
				new Version(19, 88, 88, 20, 20, new ECBlocks(56, new ECB( 4,144)                       )),
				new Version(20, 96, 96, 22, 22, new ECBlocks(68, new ECB( 4,174)                       )),
				new Version(21,104,104, 24, 24, new ECBlocks(56, new ECB( 6,136)                       )),
				new Version(22,120,120, 18, 18, new ECBlocks(68, new ECB( 6,175)                       )),
				new Version(23,132,132, 20, 20, new ECBlocks(62, new ECB( 8,163)                       )),
				new Version(24,144,144, 22, 22, new ECBlocks(62, new ECB( 8,156), new ECB( 2,155)      )),
				new Version(25,  8, 18,  6, 16, new ECBlocks( 7, new ECB( 1,  5)                       )),
				new Version(26,  8, 32,  6, 14, new ECBlocks(11, new ECB( 1, 10)                       )),
				new Version(27, 12, 26, 10, 24, new ECBlocks(14, new ECB( 1, 16)                       )),
				new Version(28, 12, 36, 10, 16, new ECBlocks(18, new ECB( 1, 22)                       )),
				new Version(29, 16, 36, 14, 16, new ECBlocks(24, new ECB( 1, 32)                       )),
				new Version(30, 16, 48, 14, 22, new ECBlocks(28, new ECB( 1, 49)                       )),
		};
	}
 
 
 
	private
	Version( int versionNumber, int dimensionWidth, int dimensionHeight, int alignmentX, int alignmentY, ECBlocks ecBlocks )
	{
		this.versionNumber     = versionNumber;
		this.dimensionWidth    = dimensionWidth;
		this.dimensionHeight   = dimensionHeight;
		this.alignmentPatternX = alignmentX;
		this.alignmentPatternY = alignmentY;
		this.ecBlocks          = ecBlocks;
 
		// For version 24, with 62 error-correction codewords per block and groups ECB(8,156) and
		// ECB(2,155): 8 × (156 + 62) + 2 × (155 + 62) = 1744 + 434 = 2178. Version 1 gives 1 × (3
		// + 5) = 8.
		int total = 0;
		int ecCodewords = ecBlocks.getEcCodewordsPerBlock();
		ECB[] ecbArray = ecBlocks.getBlocks();
		for (ECB ecBlock : ecbArray) {
			total += ecBlock.getCount() * (ecBlock.getDataCodewords() + ecCodewords);
		}
		this.totalCodewords = total;
	}
 
 
// @return Version with the given width and height; odd or unknown dimensions throw
	public static Version
	getVersionForDimensions( int width, int height ) throws FormatException
	{
		// Every width and height in the table is even, so this low-bit test rejects odd sizes such
		// as 9 before the scan; the result is the same as the scan alone would give.
		if( (width & 0x01 ) != 0 || (height & 0x01 ) != 0 ) 
		{
			throw FormatException.getFormatInstance();
		}
		// A linear scan of the 30 entries; every width and height pair is distinct, so at most one
		// matches. Order matters: 8 × 18 is found, but 18 × 8 is not.
		for( Version version: VERSIONS )
		{
			if( version.dimensionWidth == width && version.dimensionHeight == height )
			{
				return version;
			}
		}
		throw FormatException.getFormatInstance();
	}
 
 
	public int
	getAlignmentPatternY()
	{
		return alignmentPatternY;
	}
 
 
	public int
	getAlignmentPatternX()
	{
		return alignmentPatternX;
	}
 
 
// @return {@link #ecBlocks}
	ECBlocks
	getEcBlocks()
	{
		return ecBlocks;
	}
 
 
	public int
	getDimensionHeight()
	{
		return dimensionHeight;
	}


	public int
	getDimensionWidth()
	{
		return dimensionWidth;
	}

 
// @return {@link #totalCodewords}
	public int
	getTotalCodewords()
	{
		return totalCodewords;
	}
 
 
// @return {@link #versionNumber}
	public int
	getVersionNumber() 
	{
		return versionNumber;
	}
 
	@Override
	public String
	toString() 
	{
		// Only the number, for example "24".
		return String.valueOf(versionNumber);
	}

 
	/**
	 * Per-version error-correction layout: one ecCodewordsPerBlock value applies to every block in
	 * the one or two ECB groups.
	 */
	static final class
	ECBlocks
	{
// number of error correction codewords per block in the given Version
		private final int  ecCodewordsPerBlock;
// array of ECB 
		private final ECB[] ecBlockArray;
 
		private
		ECBlocks( int ecCodewordsPerBlock, ECB ecBlock )
		{
			this.ecCodewordsPerBlock = ecCodewordsPerBlock;
			this.ecBlockArray   = new ECB[] { ecBlock };
		}
 
		/**
		 * In the table, only version 24 uses two groups.
		 */
		private
		ECBlocks( int ecCodewordsPerBlock, ECB ecBlock1, ECB ecBlock2 )
		{
			this.ecCodewordsPerBlock = ecCodewordsPerBlock;
			this.ecBlockArray   = new ECB[] { ecBlock1, ecBlock2 };
		}
 
// @return {@link #ecBlockArray}
		ECB[]
		getBlocks() 
		{
			// Returns the stored array itself rather than a copy, so callers share it.
			return ecBlockArray;
		}
 
// @return {@link #ecCodewordsPerBlock} 
		int
		getEcCodewordsPerBlock()
		{
			return ecCodewordsPerBlock;
		}
	}


	/**
	 * A group of count identical blocks, each holding dataCodewords data codewords; ECB(8,156),
	 * for example, is eight blocks of 156.
	 */
	static final class
	ECB 
	{
// The number of occurrences of the given Error Correction Block
		private final int count;
// number of data codewords per block of the given Error Correction Block
		private final int dataCodewords;
 
		private
		ECB( int count, int dataCodewords )
		{
			this.count         = count;
			this.dataCodewords = dataCodewords;
		}
 
// @return {@link #count}
		int
		getCount()
		{
			return count;
		}
 
// @return {@link #dataCodewords}
		int
		getDataCodewords()
		{
			return dataCodewords;
		}
	}

}
