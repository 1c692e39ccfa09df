/*
 * Looks up log messages in the CloudGatewayResources bundle through one lazily created shared
 * instance, returning the key itself whenever the bundle or the key is missing.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudGatewayResources
{
  private static final String BUNDLE = "CloudGatewayResources";
  private static Logger                _logger     = LoggerFactory.getLogger(CloudGatewayResources.class);
  private static CloudGatewayResources      _resource   = null;
  private ResourceBundle    resources;
  
  protected CloudGatewayResources()
  {
    try
    {
      // If loading fails, resources stays null and every later lookup takes the fallback branch.
      resources = ResourceBundle.getBundle(BUNDLE);
    }
    catch (MissingResourceException ee)
    {
      _logger.error("Missing Resource Bundle " + BUNDLE, ee);
    }
  }
  
  public static CloudGatewayResources getInstance() 
  {
    if (_resource == null)
    {
      _resource = new CloudGatewayResources();
    }
    return _resource;
  }
  
  public ResourceBundle getResourceBundle() 
  {
    return resources;
  }

  public String getString (String key)
  {
    if (resources == null)
    {
      _logger.error("Missing Resource Bundle " + BUNDLE);
      // Returning the key keeps logging working without the bundle.
      return key;
    }
    
    try
    {
      return resources.getString(key);
    } 
    catch (MissingResourceException ee)
    {
      _logger.warn("Missing resource key=" + key);
      return key;
    }
  }
  
  public String getString (String key, Object... args)
  {
     // The pattern comes from the one-argument lookup, so a missing key is itself used as the
     // pattern; with args 2 and 5, {0} and {1} become 2 and 5.
     MessageFormat formatter = new MessageFormat(getString(key));
     
     return formatter.format(args);
  }
}
