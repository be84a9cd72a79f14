package de.o33.sfm.faxmover.module;

import de.o33.sfm.faxmover.FileCopier;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

/**
 * Builds a FileCopier from the module inputs and hands it out as a plain Object for StartFaxMover.
 */
@Function(name = "CreateFileCopier", visibility = Visibility.Private)
public class CreateFileCopier implements IBaseExecutable {

	@InputVar(label = "host")
	public String host = "";

	@InputVar(label = "share")
	public String share = "";

	@InputVar(label = "destDir")
	public String destDir = "";

	@InputVar(label = "user")
	public String user = "";

	@InputVar(label = "password")
	public String password = "";

	@InputVar(label = "workgroup")
	public String workgroup = "";

	@InputVar(label = "ignore Outgoing")
	public boolean ignoreOutgoing = false;
	
	/**
	 * This input has no default here, so it may be null and is passed on unchanged.
	 */
	@InputVar(label = "Security ", description= "Security setting for SMB. Default is ntlm.", type=VariableType.STRING)
    public String smbsecurity;

	@OutputVar
	public Object fileCopier;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(final IRuntimeEnvironment context) {
		// An empty host makes the constructor throw IllegalArgumentException, and fileCopier then
		// keeps its previous value.
		fileCopier = new FileCopier(context, context.getLog(), host, share, destDir, user, password,
				workgroup, smbsecurity, ignoreOutgoing);
	}

}
