package com.calnelor.elephant.base.template.engine.prpt;

import java.util.Enumeration;
import java.util.Iterator;

import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.base.config.DefaultConfiguration;

/**
 * Wraps a DefaultConfiguration so the engine can collect its own overrides and hand them to
 * ClassicEngineBoot as the user configuration.
 */
public class PrptConfigration implements Configuration {


	private static final long serialVersionUID = 3432529162727531853L;

	private DefaultConfiguration config = new DefaultConfiguration();
 

	 /**
	 * 定义扩展配置
	 * @param key
	 * @param value
	 */
	public void putConfig(String key, String value) {

		config.setConfigProperty(key, value);

	}
 

 	/**
	 * Create a copy of this configuration object that does not share any data modified at runtime with
	 * this configuration object. Modifications in the copy will be not applied to this configuration.
	 *
	 * @return the clone.
	 * @throws CloneNotSupportedException
	 */
	@SuppressWarnings("NullableProblems")
	public Object clone() throws CloneNotSupportedException
	{
		// The inner store is cloned as well, otherwise the copy and this object would share one
		// property map and edits would leak between them.
		PrptConfigration cfg = (PrptConfigration) super.clone();
		cfg.config = (DefaultConfiguration) config.clone();
		return cfg;
	}

	/**
	 * Returns the iterator for all property keys starting with the given prefix.
	 *
	 * @return the iterator.
	 */
	@SuppressWarnings("NullableProblems")
	public Iterator findPropertyKeys(final String prefix)
	{
		return config.findPropertyKeys(prefix);
	}


	/**
	 * Returns the enumeration of all explicitly defined configuration properties.
	 *
	 * @return the enumeration of all property names.
	 */
	@SuppressWarnings("NullableProblems")
	public Enumeration getConfigProperties()
	{
		return config.getConfigProperties();
	}

	/**
	 * Returns the resolved property value.
	 * <p/>
	 * Property names are treated case sensitive. A dot is treated as separator to denote a property subset.
	 * Configuration implementations may implement subsets as additional configuration stores.
	 *
	 * @param key the property names.
	 * @return the configuration property or null, if no such property exists.
	 */
	public String getConfigProperty(final String key)
	{
		// Delegates with a null default, so an unknown key yields null.
		return getConfigProperty(key, null);
	}

	/**
	 * Returns the raw property value.
	 * <p/>
	 * Property names are treated case sensitive. A dot is treated as separator to denote a property subset.
	 * Configuration implementations may implement subsets as additional configuration stores.
	 *
	 * @param key          the property names.
	 * @param defaultvalue the default value that is returned when the key was not found in the configuration.
	 * @return the configuration property or defaultvalue, if no such property exists.
	 */
	public String getConfigProperty(final String key, final String defaultvalue)
	{

 		return config.getConfigProperty(key, defaultvalue);

 	}

}
