/*
 * Marker annotation with no elements, kept at runtime for reflection and allowed only on types.
 */
package org.jxmapviewer.viewer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TranslucentRepaintManager
{
}
