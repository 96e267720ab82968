package start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host setting for the app under Robolectric (robolectric.properties): Robolectric's own
 * ViewAnimator shadow keeps a child index that does not wrap, so a ViewSwitcher whose first child
 * is added at index 0 shows no child. This shadow runs the framework's own ViewAnimator code.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {

	@RealObject
	private ViewAnimator _realAnimator;

	@Implementation
	protected int getDisplayedChild() {
		return reflector(ViewAnimatorReflector.class, _realAnimator).getDisplayedChild();
	}

	@Implementation
	protected void setDisplayedChild(int whichChild) {
		reflector(ViewAnimatorReflector.class, _realAnimator).setDisplayedChild(whichChild);
	}

	@Implementation
	protected View getCurrentView() {
		return reflector(ViewAnimatorReflector.class, _realAnimator).getCurrentView();
	}

	@Implementation
	protected void showNext() {
		reflector(ViewAnimatorReflector.class, _realAnimator).showNext();
	}

	@Implementation
	protected void showPrevious() {
		reflector(ViewAnimatorReflector.class, _realAnimator).showPrevious();
	}

	@ForType(ViewAnimator.class)
	interface ViewAnimatorReflector {
		@Direct
		int getDisplayedChild();

		@Direct
		void setDisplayedChild(int whichChild);

		@Direct
		View getCurrentView();

		@Direct
		void showNext();

		@Direct
		void showPrevious();
	}
}
