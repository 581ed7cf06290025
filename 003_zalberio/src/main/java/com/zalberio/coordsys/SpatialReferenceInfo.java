package com.zalberio.coordsys;

import com.zalberio.util.ParamList;
import com.zalberio.util.ParamListPersistence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The base class for all other spatial reference classes, such as spatial reference systems and projections.
 */
public abstract class SpatialReferenceInfo implements Externalizable, ParamListPersistence
{
	
	//--------------------------------------------------------------------------
	//	Constructors and initializers
	//--------------------------------------------------------------------------
	
	/**
	 * Constructs a spatial reference info object with the given parameters.
	 * @param name Name of the spatial reference info object.
	 * @param authority Authority string.
	 * @param code Numeric code.
	 * @param alias Alias.
	 * @param abbreviation Abbreviation.
	 * @param remarks Remarks string.
	 */
	public SpatialReferenceInfo
	(
		String name,
		String authority,
		int code,
		String alias,
		String abbreviation,
		String remarks
	)
	{
		this.name = name;
		this.authority = authority;
		this.code = code;
		this.alias = alias;
		this.abbreviation = abbreviation;
		this.remarks = remarks;
	}
	
	/**
	 * Constructs a named spatial reference object with the given name.
	 * This also sets all of the strings to empty strings, and the code to zero.
	 * @param name The name of the spatial reference info object.
	 */
	public SpatialReferenceInfo(String name)
	{
		this(name, "", 0, "", "", "");
	}
	
	/**
	 * Constructs a spatial reference info object with an empty name.
	 * All other strings are initially set to empty strings, and the numeric code to zero.
	 */
	public SpatialReferenceInfo()
	{
		this("");
	}
	
	/**
	 * Constructs a spatial reference info object using the given parameters.
	 * @param init The parameters to use.
	 */
	public SpatialReferenceInfo(ParamList init)
	{
		// Only "name" is read. Authority, alias, abbreviation and remarks become empty, and code
		// becomes zero.
		this(init.getString("name", ""));
	}

	/**
	 * Initializes the spatial reference with the given parameters.
	 * @param init The parameters to use.
	 */
	public void init(ParamList init) throws Exception
	{
		// Only the name is reset. Authority, code, alias, abbreviation and remarks keep their
		// current values.
		name = init.getString("name", "");
	}

	/**
	 * Returns the initialization parameters for this spatial reference object.
	 * @return The initialization parameters for this spatial reference object.
	 */
	public ParamList getParamList()
	{
		// Only the name is stored here, so externalization and ParamList round trips carry no
		// authority, code, alias, abbreviation or remarks.
		ParamList init = new ParamList();
		
		init.put("name", name);
		
		return init;
	}

	/**
	 * Implementation of Externalizable's required method.
	 * @param out The output stream to write to.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeShort(VERSION);
		
		// The stream layout is a short VERSION followed by the ParamList text. writeUTF fails with
		// UTFDataFormatException when that text encodes to more than 65535 bytes.
		out.writeUTF(getParamList().toString());
	}

	/**
	 * Implementation of Externalizable's required method.
	 * @param in The input stream to read from.
	 */
	public void readExternal(ObjectInput in) throws IOException
	{
		// Streams written with this VERSION or an older one are read, and only a newer one is
		// rejected.
		if (in.readShort() > VERSION)
			throw new InvalidClassException("Newer version is unsupported");
		
		try
		{
			// Externalizable rebuilds the object through its public no-argument constructor before
			// this runs, so every concrete subclass needs one. init then fills the object from the
			// stored text.
			init(new ParamList(in.readUTF()));
		}

		catch (Exception exception)
		{
			// Only the message is carried into the IOException, and the original exception is not
			// attached as its cause.
			throw new IOException(exception.getMessage());
		}
	}
	
	//--------------------------------------------------------------------------
    //	Wrapper methods
	//--------------------------------------------------------------------------

    /**
     * Returns the name of the spatial reference object.
     * @return The name of the spatial reference object.
     */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the name of the spatial reference info.
	 * @param name The name of the spatial reference info.
	 */
	protected void setName(String name)
	{
		this.name = name;
	}

    /**
     * Returns the authority of the spatial reference object.
     * @return The authority of the spatial reference object.
     */
	public String getAuthority()
	{
		return authority;
	}

    /**
     * Returns the numeric code of the spatial reference object.
     * @return The numeric code of the spatial reference object.
     */
	public int getCode()
	{
		return code;
	}

    /**
     * Returns the alias of the spatial reference object.
     * @return The alias of the spatial reference object.
     */
	public String getAlias()
	{
		return alias;
	}

    /**
     * Returns the abbreviation of the spatial reference object.
     * @return The abbreviation of the spatial reference object.
     */
	public String getAbbreviation()
	{
		return abbreviation;
	}

    /**
     * Returns the remarks about the spatial reference object.
     * @return The remarks about the spatial reference object.
     */
	public String getRemarks()
	{
		return remarks;
	}
	
	/**
	 * Returns the Well Known Text version of the SpatialReferenceInfo.
	 * @return The Well Known Text version of the SpatialReferenceInfo.
	 */
	public abstract String getWellKnownText();
	
	//--------------------------------------------------------------------------
	//	Fields and constants
	//--------------------------------------------------------------------------
	
	static final long serialVersionUID = 5636113093503027267L;
	/**
	 * This is written as a short. Raising it makes readers built with a lower value reject the
	 * stream.
	 */
	protected static final short VERSION = 100;

	protected String name, authority, alias, abbreviation, remarks;
	protected int code;
}
