package com.zalberio.coordsys;

import com.zalberio.unit.Unit;
import com.zalberio.util.ParamList;

/**
 * ProjectedCoordinateSystem provides a coordinate system based on a geographic
 * coordinate system, and a projection.
 */
public class ProjectedCoordinateSystem extends GeodeticSpatialReferenceSystem
{
	
	//--------------------------------------------------------------------------
	//	Constructors
	//--------------------------------------------------------------------------

    private void setFields
    (
    	String usage,
    	GeographicCoordinateSystem geographicCoordinateSystem,
    	com.zalberio.unit.LinearUnit linearUnit,
    	Projection projection
    )
    {
    	// No argument is checked here. getWellKnownText, equals and getParamList all dereference
    	// the geographic coordinate system, linear unit and projection, so those three must be
    	// non-null before any of these methods is called.
    	this.usage = usage;
        this.geographicCoordinateSystem = geographicCoordinateSystem;
        this.linearUnit = linearUnit;
        this.projection = projection;
    }
    
    /**
     * className must name a Projection subclass with an accessible no-argument constructor. If the
     * class is missing, cannot be instantiated or is not a Projection, an exception reaches the
     * caller and no field is assigned.
     */
    private void setProjectionFromClass
    (
    	String usage,
    	GeographicCoordinateSystem geographicCoordinateSystem,
    	com.zalberio.unit.LinearUnit linearUnit,
    	String className,
    	ParamList init
    ) throws Exception
	{
		Projection projection = (Projection) Class.forName(className).newInstance();
		
		// The projection takes its angular unit from the geographic coordinate system and its
		// ellipsoid from that system's horizontal datum, so both must already be set on
		// geographicCoordinateSystem.
		projection.init(
			geographicCoordinateSystem.getAngularUnit(),
			linearUnit,
			geographicCoordinateSystem.getHorizontalDatum().getEllipsoid(),
			init
		);
		
		// Fields are stored only after init returns, so a failing init leaves this object's fields
		// as they were.
		setFields(usage, geographicCoordinateSystem, linearUnit, projection);
    }
    
    /**
     * Constructs a ProjectedCoordinateSystem using the given parameters.
     * @param name The projected coordinate system name.
     * @param usage The projected coordinate system usage.
     * @param geographicCoordinateSystem The geographic coordinate system from which the projection is derived.
     * @param linearUnit The coordinate space's linear units.
     * @param projection The projection.
     */
    public ProjectedCoordinateSystem
    (
    	String name,
    	String usage,
    	GeographicCoordinateSystem geographicCoordinateSystem,
    	com.zalberio.unit.LinearUnit linearUnit,
    	Projection projection
    )
    {
    	super(name);
        
        setFields(usage, geographicCoordinateSystem, linearUnit, projection);
    }
    
    /**
     * Constructs a ProjectedCoordinateSystem using the given parameters.
     * This sets the usage string to an empty string.
     * @param geographicCoordinateSystem The geographic coordinate system from which the projection is derived.
     * @param linearUnit The coordinate space's linear units.
     * @param projection The projection.
     */
    public ProjectedCoordinateSystem
    (
    	GeographicCoordinateSystem geographicCoordinateSystem,
    	com.zalberio.unit.LinearUnit linearUnit,
    	Projection projection
    )
    {
        // Usage becomes empty, and the name is left to the superclass's no-argument constructor.
        setFields("", geographicCoordinateSystem, linearUnit, projection);
    }
    
    /**
     * Constructs a ProjectedCoordinateSystem using the given parameters.
     * @param name The projected coordinate system name.
     * @param usage The projected coordinate system usage.
     * @param geographicCoordinateSystem The geographic coordinate system from which the projection is derived.
     * @param linearUnit The coordinate space's linear units.
     * @param className The projection's class name.
     * @param init The projection's initialization parameters.
     */
    public ProjectedCoordinateSystem
    (
    	String name,
    	String usage,
    	GeographicCoordinateSystem geographicCoordinateSystem,
    	com.zalberio.unit.LinearUnit linearUnit,
    	String className,
    	ParamList init
    ) throws Exception
    {
    	super(name);
        
        setProjectionFromClass(usage, geographicCoordinateSystem, linearUnit, className, init);
    }
    
    /**
     * Constructs a ProjectedCoordinateSystem using the given parameters.
     * This sets the usage string to an empty string.
     * @param geographicCoordinateSystem The geographic coordinate system from which the projection is derived.
     * @param linearUnit The coordinate space's linear units.
     * @param className The projection's class name.
     * @param init The projection's initialization parameters.
     */
    public ProjectedCoordinateSystem
    (
    	GeographicCoordinateSystem geographicCoordinateSystem,
    	com.zalberio.unit.LinearUnit linearUnit,
    	String className,
    	ParamList init
    ) throws Exception
    {
        setProjectionFromClass("", geographicCoordinateSystem, linearUnit, className, init);
    }
    
    /**
     * Constructs a ProjectedCoordinateSystem without a geographic coordinate system,
     * linear unit or projection.
     */
    public ProjectedCoordinateSystem()
    {
    }
    
    /**
     * Constructs a ProjectedCoordinateSystem from the given initialization parameters.
     * @param init The parameters to use.
     */
    public ProjectedCoordinateSystem(ParamList init) throws Exception
    {
    	// init is overridable and runs from this constructor, so a subclass override executes
    	// before that subclass's own field initializers.
    	init(init);
    }

	public void init(ParamList init) throws Exception
	{
		super.init(init);
		
        GeographicCoordinateSystem geographicCoordinateSystem;
        
        // Missing keys fall back to defaults: no "geocoordsys" gives the datumless geographic
        // system, no "linearunit" gives meters, and no "usage" gives an empty string. "projection"
        // has no default and must hold "class" and "init" entries.
        if (init.containsKey("geocoordsys"))
        	geographicCoordinateSystem = new GeographicCoordinateSystem(init.getParamList("geocoordsys"));

        else
        	geographicCoordinateSystem = GeographicCoordinateSystem.datumless;

        com.zalberio.unit.LinearUnit linearUnit;
        
        if (init.containsKey("linearunit"))
        	linearUnit = new com.zalberio.unit.LinearUnit(init.getParamList("linearunit"));

        else
        	linearUnit = com.zalberio.unit.LinearUnit.meter;
		
		ParamList projection = init.getParamList("projection");
		
        setProjectionFromClass(
        	init.getString("usage", ""),
        	geographicCoordinateSystem,
        	linearUnit,
        	projection.getString("class"),
        	projection.getParamList("init")
        );
	}
	
	/**
	 * Writes every key that init reads, with the projection's runtime class name under "class", so
	 * passing the result back to init rebuilds the system through the same projection class.
	 * Class.getName returns the binary name, which Class.forName also accepts for nested classes.
	 */
	public ParamList getParamList()
	{
		ParamList init = super.getParamList();
		
		init.put("usage", usage);
		init.put("geocoordsys", geographicCoordinateSystem.getParamList());
		init.put("linearunit", linearUnit.getParamList());
		
		ParamList projection = new ParamList();
		
		projection.put("class", this.projection.getClass().getName());
		projection.put("init", this.projection.getParamList());
		
		init.put("projection", projection);
		
		return init;
	}

	//--------------------------------------------------------------------------
	// Wrapper methods
	//--------------------------------------------------------------------------
    
    /**
     * Returns the projected coordinate system usage.
     * @return Projected coordinate system usage.
     */
    public String getUsage()
    {
    	return usage;
    }

    /**
     * Returns the geographic coordinate system from which this projection is derived.
     * @return The geographic coordinate system.
     */
    public GeographicCoordinateSystem getGeographicCoordinateSystem()
    {
    	return geographicCoordinateSystem;
    }

    /**
     * Returns the coordinate space's linear units.
     * @return The linear units.
     */
    public com.zalberio.unit.LinearUnit getLinearUnit()
    {
    	return linearUnit;
    }

    /**
     * Returns the coordinate space's units.
     * @return The units, the same as getLinearUnit().
     */
    public Unit getUnit()
    {
    	return linearUnit;
    }

    /**
     * Returns the projection of this coordinate system.
     * @return The projection used.
     */
    public Projection getProjection()
    {
        return projection;
    }
    
    public String getWellKnownText()
    {
    	// The result has the shape PROJCS["name",<geographic WKT>,<projection WKT>,<unit WKT>],
    	// with the name inserted as is between the quotes.
    	return new StringBuffer()
    		.append("PROJCS[\"")
    		.append(getName())
    		.append("\",")
    		.append(geographicCoordinateSystem.getWellKnownText())
    		.append(",")
    		.append(projection.getWellKnownText())
    		.append(",")
    		.append(linearUnit.getWellKnownText())
    		.append("]")
    		.toString()
    	;
    }

    /**
     * Equality ignores name and usage and compares only the geographic system, linear unit and
     * projection. srs must not be null.
     */
    public boolean equals(ProjectedCoordinateSystem srs)
    {
        return geographicCoordinateSystem.equals(srs.geographicCoordinateSystem) && linearUnit.equals(srs.linearUnit) && projection.equals(srs.projection);
    }
    
    public boolean equals(Object obj)
    {
    	// instanceof is false for null, so this overload returns false for null rather than
    	// throwing.
    	return (obj instanceof ProjectedCoordinateSystem) && equals((ProjectedCoordinateSystem) obj);
    }

	//--------------------------------------------------------------------------
	//	Fields
	//--------------------------------------------------------------------------
	
    protected String usage;																//	The projected coordinate system usage.
    protected GeographicCoordinateSystem geographicCoordinateSystem;		//	The geographic coordinate system of which this CoordinateSystem is a projection.
    protected com.zalberio.unit.LinearUnit linearUnit;												//	The coordinate system's units.
    protected Projection projection;									//	The projection used.
}
