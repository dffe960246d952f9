/*
 * Holds the single shared handler counter, created when this class loads.
 */
package oz.scheduler.cp;

class OZHandlerManageHolder {
	
	static final OZHandlerManage INSTANCE = new OZHandlerManage();
}
