/*
 * Declares an empty class with no fields or methods.
 */
package com.gallelia.rum.plugin;

public class AlibabaCloudRUMPlugin {
    
}
