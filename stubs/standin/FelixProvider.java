/**
 * Part of the Liferay stand-in (the host cannot run here): hands the embedded Apache Felix
 * framework to the portal kernel (SystemBundleProvider) and to OSGi's FrameworkUtil
 * (FrameworkUtilHelper), so that the kernel's Snapshot and the APIs' ServiceTracker find the
 * services that the stand-in registers.
 */
package standin;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class FelixProvider implements FrameworkUtilHelper, SystemBundleProvider {

	@Override
	public Optional<Bundle> getBundle(Class<?> clazz) {
		return Optional.ofNullable(framework);
	}

	@Override
	public Bundle getSystemBundle() {
		return framework;
	}

	public static volatile Bundle framework;

}
