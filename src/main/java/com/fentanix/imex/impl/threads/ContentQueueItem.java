/*
 * Holds one content element of a document or annotation that is to be exported, and writes it to a
 * file. The constructor clones the object, copies its content element list across, and fixes the
 * target path from the object's id and the element index under the configured or default content
 * directory. downloadContent opens the element's stream and copies it to that file, timing each
 * stage when export measurement is enabled. getPathForDataSet gives the path to record: relative
 * when a content directory is configured, otherwise the full path.
 */
package com.fentanix.imex.impl.threads;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.Statistics;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.imex.Exporter;
import com.fentanix.imex.impl.FilenameHash;
import com.fentanix.imex.impl.MeasurementLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentQueueItem {
	
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ExportManager.class, SubSystem.API);
	/**
	 * Used when no content directory is configured: a content folder under the process working
	 * directory.
	 */
	private static final String defaultContentDir = System.getProperty("user.dir") + File.separator + "content";
	/**
	 * Looked up for each item at construction; null selects the default directory.
	 */
	private final String contentDir = ConfigValueLookup.getValue(Exporter.CONFIG_OPTION_CONTENT_DIRECTORY, null);
	
	private int index = 0;
	private IndependentObject io;
	private String fileName = null;
	private String relpath = null;
	
	
	public ContentQueueItem(IndependentObject iov, int index) {
		// The item keeps a clone rather than the caller's object; the cast requires the object to
		// be an EngineObjectImpl.
		io = (IndependentObject) ((EngineObjectImpl)iov).clone(false,null);		
		this.index = index;
		// Include Content Elements if present so that we know content exists.
		if(iov.getProperties().isPropertyPresent(PropertyNames.CONTENT_ELEMENTS))
        {
			// A clone of the property is stored, so the item's properties do not share the
			// caller's PropertyImpl.
			PropertyImpl pi = (PropertyImpl)iov.getProperties().get(PropertyNames.CONTENT_ELEMENTS);
            ((PropertiesImpl)io.getProperties()).put((PropertyImpl)pi.clone());
        }				
		String curContentDir = (contentDir==null) ? defaultContentDir : contentDir;
		Id id = new Id(io.getObjectReference().getObjectIdentity());
		// For example, id text X with index 2 gives the name FNX.2; the index keeps several
		// elements of one object apart.
		String fileNamePart = "FN" + id.toString() + "." + index;
		// The relative path is the directory part FilenameHash derives from the id with the fixed
		// arguments shown, with the file name appended to it directly.
		relpath = FilenameHash.getRelativePath(id,FilenameHash.DIRSTRUCT_64_BIT,23,21) + fileNamePart;
		fileName = curContentDir + File.separator + relpath;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getPathForDataSet() {
		// With a configured directory only relpath is returned; with the default directory the
		// full file name is returned.
		return (contentDir!=null) ? relpath : fileName;
	}
	
	public ObjectReference getObjectReference() {
		return io.getObjectReference();
	}
	
	void downloadContent() {
		// The total time covers both opening the stream and writing it to disk, and is recorded
		// only when export measurement is enabled.
		TimerMeasurement tm = new TimerMeasurement();
		
		if(MeasurementLogger.Export.isEnabled()) tm.start();
		InputStream contentStream = accessContentStream(io,index);
		writeContentToDisk(contentStream);
		if(MeasurementLogger.Export.isEnabled()) { tm.stop(); Statistics.addMeasurementValue(
				MeasurementLogger.Export.CONTENT_TOTAL_TIME,tm);}
	}

	private InputStream accessContentStream(IndependentObject io, int index) {
		TimerMeasurement tm = new TimerMeasurement();
		
		if(MeasurementLogger.Export.isEnabled()) tm.start();
		
		// Only documents and annotations are asked for a stream; index selects the element among
		// that object's content elements.
		if ( io instanceof Document )
		{
			InputStream is = ((Document) io).accessContentStream(index);
			if(MeasurementLogger.Export.isEnabled()) { tm.stop(); Statistics.addMeasurementValue(
					MeasurementLogger.Export.CONTENT_ACCESS_STREAM,tm);
			}
			return is;
		}
		else if ( io instanceof Annotation )
		{
			InputStream is = ((Annotation) io).accessContentStream(index);
			if(MeasurementLogger.Export.isEnabled()) { tm.stop(); Statistics.addMeasurementValue(
					MeasurementLogger.Export.CONTENT_ACCESS_STREAM,tm);
			}		
			return is;
		}
		return null;
	}
	
	/**
	 * Shared by every item, so concurrent consumers do not race while creating the same parent
	 * directories.
	 */
	private static Object dirSync = new Object();
	
	private void writeContentToDisk(InputStream contentStream) {
		File f = new File(getFileName());
		FileOutputStream fos;
		
		// Only directory creation is serialized; the copy itself runs outside the lock, and each
		// item writes its own file.
		synchronized(dirSync) {
		
			// Need to create directories as needed
			File parentDir = f.getParentFile();
			if(!parentDir.exists()) {
				parentDir.mkdirs();
			}
			
			fos = null;
		}
		
		try {
			
			fos = new FileOutputStream(f);
			byte[] buf = new byte[8192];			
			
			TimerMeasurement tm = new TimerMeasurement();
			if(MeasurementLogger.Export.isEnabled()) tm.start();
			
			// read returns -1 at end of stream, which ends the loop below; each chunk holds at
			// most 8192 bytes.
			int contentSize = contentStream.read(buf);
			
			if(MeasurementLogger.Export.isEnabled()) { tm.stop(); Statistics.addMeasurementValue(
					MeasurementLogger.Export.CONTENT_STREAM_READ, tm);
			}
			
			// Each disk write and each following read is timed separately and added to its own
			// statistic, with the timer restarted for every step.
			while (contentSize > 0)
			{
				if(MeasurementLogger.Export.isEnabled()) tm.start();
				fos.write(buf, 0, contentSize);
				if(MeasurementLogger.Export.isEnabled()) { tm.stop(); Statistics.addMeasurementValue(
						MeasurementLogger.Export.CONTENT_DISK_WRITE, tm);
				}
				if(MeasurementLogger.Export.isEnabled()) tm.start();	
				contentSize = contentStream.read(buf);
				if(MeasurementLogger.Export.isEnabled()) { tm.stop(); Statistics.addMeasurementValue(
						MeasurementLogger.Export.CONTENT_STREAM_READ, tm);
				}
			}
		} catch (FileNotFoundException fnf) {
			// A target file that cannot be opened, and any read or write failure, are both
			// rethrown as E_UNEXPECTED_EXCEPTION.
			throw new EngineRuntimeException(fnf, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] {});
		} catch (IOException ioe) {
			throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] {});
		} finally {
			// Closing runs whatever the outcome, the output file first and then the source stream,
			// so neither handle stays open after a failure.
			if(fos!=null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					// a failure to close is only traced
					if(debugTrace.isDetailTraceEnabled()) {
						debugTrace.traceDetail(Exceptions.printStackTrace(ioe));
					}
				}
			}		
			if(contentStream!=null) {
				try {
					contentStream.close();
				} catch (IOException ioe) {
					// a failure to close is only traced
					if(debugTrace.isDetailTraceEnabled()) {
						debugTrace.traceDetail(Exceptions.printStackTrace(ioe));
					}
				}
			}
		}
	}

}
