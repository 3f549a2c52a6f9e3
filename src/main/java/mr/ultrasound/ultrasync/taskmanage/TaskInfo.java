/*
 * Holds a step value and an information string as given to the constructor.
 */
package mr.ultrasound.ultrasync.taskmanage;

class TaskInfo
{
	int nStep;
	String strInfo;

	TaskInfo(int nStep, String strInfo)
	{
		this.nStep = nStep;
		this.strInfo = strInfo;
	}
}
