/*
 * Pairs a drawable id, used both as the icon and as the action key, with a label.
 */
package mr.ultrasound.ultrasync.taskmanage;

class OptionMenu
{
	OptionMenu(int res_id, String menu_name)
	{
		resId = res_id;
		MenuName = menu_name;
	}

	int resId;
	String MenuName;

}
