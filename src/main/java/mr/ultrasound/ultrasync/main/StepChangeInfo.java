/*
 * Value holder for one retrieve step update, with a series index, a status, the current step and
 * an extra message; the no-argument form gives 0, Status_Undef, 0 and an empty string.
 */
package mr.ultrasound.ultrasync.main;

class StepChangeInfo
{
	StepChangeInfo()
	{
		nSeriesIndex = 0;
		eStatus      = CmdInterface.RetrieveStatus.Status_Undef;
		nCurStep     = 0;
		strExtraMsg  = "";
	}

	StepChangeInfo(int series_index, CmdInterface.RetrieveStatus status, 
			int cur_step, String obj)
	{
		nSeriesIndex = series_index;
		eStatus      = status;
		nCurStep     = cur_step;
		strExtraMsg  = obj;
	}

	int nSeriesIndex;
	CmdInterface.RetrieveStatus eStatus;
	int nCurStep;
	String strExtraMsg;
};
