// Stands in for the app's native C++ core: exporting an exam for upload. The session is filled from the exam's
// patient.txt and the lists given; the core writes its two result files (BasicInfo.pid, Private.pid) into
// patientPath, or, when that is a bare name such as a credential, into <Basedir>/temporary/<that name>.
package mr.ultrasound.stubs.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ruitong.filetransfer.FileTransferUploadSession;
import mr.ultrasound.ruitong.filetransfer.PatientExamDataExport;

@Implements(PatientExamDataExport.class)
public class ShadowPatientExamDataExport {
	@Implementation
	protected FileTransferUploadSession exportPatientExamData(int index, ArrayList<String> imageList,
			ArrayList<String> patientInfo, String patientPath) {
		FileTransferUploadSession session = new FileTransferUploadSession();
		File exam = Core.exam(index);
		Map<String, String> p = exam == null ? null : Core.patient(exam);
		if (p != null) {
			session.setPatientId(Core.field(p, "id"));
			session.setPatientName(Core.field(p, "name"));
			session.setExamTime(Core.field(p, "time"));
			session.setExamId(exam.getName());
			String age = Core.field(p, "age").trim();
			String digits = age.replaceAll("^(\\d*).*$", "$1");
			if (digits.length() > 0) {
				session.setPatientAge(Integer.parseInt(digits));
				// unit: 0 years, 1 months, 2 weeks, 3 days
				String unit = age.substring(digits.length()).trim().toUpperCase(Locale.ROOT);
				session.setPatientAgeUnit(unit.startsWith("M") ? 1 : unit.startsWith("W") ? 2 : unit.startsWith("D") ? 3 : 0);
			}
			// gender: 1 male, 2 female, 0 other
			String sex = Core.field(p, "sex").toUpperCase(Locale.ROOT);
			if (sex.length() > 0)
				session.setPatientGender(sex.startsWith("M") ? 1 : sex.startsWith("F") ? 2 : 0);
		}
		if (imageList != null)
			for (String image : imageList)
				session.addImageFile(image);
		if (patientPath != null && patientPath.length() > 0) {
			File dir = new File(patientPath);
			if (!dir.isAbsolute())
				dir = new File(Core.basedir(), "temporary/" + patientPath);
			List<String> basic = new ArrayList<String>();
			if (p != null)
				for (Map.Entry<String, String> e : p.entrySet())
					basic.add(e.getKey() + "=" + e.getValue());
			List<String> own = new ArrayList<String>();
			if (patientInfo != null)
				own.addAll(patientInfo);
			try {
				File basicPid = new File(dir, "BasicInfo.pid");
				File privatePid = new File(dir, "Private.pid");
				Core.write(basicPid, basic);
				Core.write(privatePid, own);
				session.setBasicInfoPidPath(basicPid.getAbsolutePath());
				session.setPrivatePidPath(privatePid.getAbsolutePath());
			} catch (IOException e) {
				// no result files: their paths stay unset
			}
		}
		return session;
	}
}
