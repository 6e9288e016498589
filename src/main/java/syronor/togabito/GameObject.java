/*
 * Base for objects with lifecycle hooks that do nothing unless overridden.
 */
package syronor.togabito;

public abstract class GameObject {
	public void onInitialize() { };
	public void onDestroy() { };
	public void internalFrame() { };
	public void onActivate(ModelBase parent) {
		
	};


}
