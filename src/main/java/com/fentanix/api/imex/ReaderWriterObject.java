/*
 * Holds one IndependentlyPersistableObject, the unit that ExportWriter writes and ImportReader
 * returns.
 */
package com.fentanix.api.imex;

import com.fentanix.api.core.IndependentlyPersistableObject;

public class ReaderWriterObject
{
  IndependentlyPersistableObject io;
  
  public IndependentlyPersistableObject getObject() {
    return io;
  }
  
  public void setObject(IndependentlyPersistableObject ios) {
    io = ios;
  }

}
