/*
 * Supplies the convertors that an injector registers when it is created.
 */
package com.avast.cloudutils.injection;

import java.util.Collection;

public interface InjectorConvertorFactory {
	Collection<InjectorConvertor> getAvailableConvertors();
}
