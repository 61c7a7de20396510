package com.dratelio.laptopagent.build.ant;

import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;

public class EncryptTask extends Task {
	static final String LINE_SEPARATOR = System.getProperty("line.separator");
	protected Vector<ResourceCollection> filesets = new Vector<ResourceCollection>();
    private boolean quiet = false;
    protected boolean failonerror = true;

    /**
     * Adds a fileset whose files are to be encrypted.
     *
     * @param fileSet FileSet of files to encrypt.
     */
    public final void addFileset(final FileSet fileSet) {
        add(fileSet);
    }
    
    /**
     * Adds a resource collection whose files are to be encrypted.
     *
     * @param res resource collection of files to encrypt.
     */
    public final void add(final ResourceCollection res) {
        filesets.add(res);
    }

    /**
     * If true, warnings about missing files and unsupported resources are
     * not logged.
     *
     * @param bSForce true to suppress the warnings.
     */
    public final void setQuiet(final boolean bSForce) {
        this.quiet = bSForce;
    }

    /**
     * sets the ability to fail if an error is encountered during execution of
     * task.
     *
     * @param bFail if true will cause a failure if an error is encountered
     *              default is true.
     */
    public final void setFailOnError(final boolean bFail) {
        this.failonerror = bFail;
    }

    /*
      * (non-Javadoc)
      * @see org.apache.tools.ant.Task#execute()
      */
    public final void execute() {

    	try {
    	    validateAttributes();
        } catch (BuildException be) {
            if (failonerror) {
                throw be;
            }
            log("Warning: " + getMessage(be), Project.MSG_ERR);
            return;
        }

        int iCountFileSet = filesets.size();
        for (int i = 0; i < iCountFileSet; i++) {

            ResourceCollection rc = filesets.elementAt(i);
            if (!(rc instanceof FileSet) || !rc.isFilesystemOnly()) {
                String msg = "Only FileSystem resources are supported.";
                if (failonerror) {
                    throw new BuildException(msg);
                } else {
                    if (!quiet) {
                        log(msg, Project.MSG_ERR);
                    }
                }
                continue;
            }

            FileSet fileSet = (FileSet) rc; //cast from RC

            // Get a list of files in directory if possible.
            DirectoryScanner ds;
            try {
                ds = fileSet.getDirectoryScanner(getProject());
            } catch (BuildException be) {
                if (!failonerror
                    && getMessage(be).endsWith(" does not exist.")) {
                    if (!quiet) {
                        log("Warning: " + getMessage(be), Project.MSG_ERR);
                    }
                    continue;
                } else {
                    throw be;
                }
            }
            
            File dir = fileSet.getDir(getProject());            
            log(dir.getAbsolutePath() + LINE_SEPARATOR, Project.MSG_DEBUG);            
            String[] files = ds.getIncludedFiles();             
            if (files == null) {
                continue;
            }
            
			/*
			 * Loop through the files. Each existing file is encrypted into a
			 * temporary file which then replaces the original.
			 */
            for (String s : files) {
                String filename = dir + File.separator + s;
                File plainTextFile = new File(filename);
                if (!plainTextFile.exists()) {
                    if (!quiet) {
                        log(filename + " does not exist.", Project.MSG_ERR);
                    }
                } else {
                	BufferedWriter bw = null;
                	BufferedReader br = null;
                	File encryptedTempFile = new File(filename + "_e");
                	try {
						FileOutputStream fos = new FileOutputStream(encryptedTempFile);
						bw = new BufferedWriter(new OutputStreamWriter(fos));
						br = new BufferedReader(new FileReader(plainTextFile));
						
	                	String line = null;
	                	StringBuilder sb = new StringBuilder();
	                	while ((line = br.readLine()) != null) {
	                		sb.append(line).append(LINE_SEPARATOR);
	                	}
	                	bw.write(CryptoFunctions.encryptConfigString(sb.toString()));
					} catch (IOException e) {
						log(e, Project.MSG_ERR);
                		throw new BuildException(getMessage(e));
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								log(getMessage(e), Project.MSG_ERR);
							}
						}
						if (bw != null) {
                    	    try {
                    	        bw.close();
                    	    } catch (IOException e) {
                    	        log(getMessage(e), Project.MSG_ERR);
                    	    }
                    	}
					}
					plainTextFile.delete();
					encryptedTempFile.renameTo(plainTextFile);
                	log(filename + " is encrypted." + LINE_SEPARATOR, Project.MSG_INFO);
                }
            }
        }
    }
    
    /**
     * Perform validation on attributes specified for the encrypt task.
     */
    private void validateAttributes() {
        /* validate fileset:
            - at least one fileset must be given.
        */
        boolean bValid = true;
        if (filesets == null || filesets.size() == 0) {
            bValid = false;
        }
        if (!bValid) {
            throw new BuildException("Specify at least one source -- a fileset.");
        }
    }

    /**
     * Returns the message of the exception, or its string form if it has none.
     *
     * @param e the exception to get the message of
     * @return a string representation of this exception.
     */
    private String getMessage(final Exception e) {
        
        String strMsg = null;
        if (e.getMessage() == null) {
            strMsg = e.toString();
        } else {
            strMsg = e.getMessage();
        }
        return strMsg;
    }
}
