/*
 * Mounts an SMB share through SmbClient, copies a local file or directory into it with OCopyFile,
 * overwriting existing files, and unmounts again. execute trims the inputs, checks the host and
 * the source, and defaults the security setting. It then works inside a try whose finally unmounts
 * whenever a mount was returned. success becomes true only when OCopyFile reports success; with
 * partial set, a copied file is then handed to OMoveFile under a ".partial" name, and a failed
 * rename is logged without clearing success.
 */
package de.o33.sfm.faxmover.system;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.SmbClient;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.module.core.runtime.functions.io.CopyFileToSmb3;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Copies a file or directory to a mounted SMB/Windows share.
 */
@Function(
    description = "Mounts a Windows/SMB-Share. The share can be unmounted by the Unmount-Function from the same library." +
        " Not unmounted shares will be automatically unmounted when the system is restarted or when the module/the corresponding instance is removed.",
    visibility = Visibility.Private)
public class OCopyFileToSmb implements IBaseExecutable {

    // smb information
    @InputVar(label = "Server", description = "The SMB/Windows host")
    public String host;

    @InputVar(label = "Share", description = "The name of SMB/Windows share")
    public String share;

    @InputVar(label = "Destination folder", description = "Path to destination folder on SMB/Windows share. The folder will be created if it does not exist.")
    public String destDir = "";

    @InputVar(label = "User", description = "The account name (should not include domain name) to access the SMB/Windows share. User and password will be ignored if left empty.")
    public String user;

    @InputVar(label = "Password", description = "The password to access the SMB/Windows share. User and password will be ignored if left empty.")
    public String password;

    @InputVar(label = "Workgroup / Domain", description = "Either Windows workgroup or Windows domain")
    public String workgroup = "";

    @InputVar(label = "File / Directory", description = "File or directory to copy", type = VariableType.FILE_RESOURCE)
    public String file;

    @InputVar(label = "Security ", description = "Security setting for SMB. Default is ntlm.", type = VariableType.STRING)
    public String smbsecurity;

    //out
    @OutputVar(label = "Successful", description = "Indication whether the operation was successful", type = VariableType.BOOLEAN)
    public boolean success = false;

    // other
    private String mountDir = "";
    /**
     * Returned by SmbClient.mount and read again in finally to decide whether to unmount.
     */
    private File mountDirFile = null;
    /**
     * The share root, or destDir below it once that directory exists.
     */
    private String targetDirPath = "";
    private IRuntimeEnvironment context;
    /**
     * Only the second constructor sets this; it is not an input variable.
     */
    private boolean partial = false;

    /**
     * smbsecurity stays null here, so execute falls back to ntlm, and partial stays false.
     */
    public OCopyFileToSmb(String host, String share, String destDir, String user, String password, String workgroup, String file) {
        this.host = host;
        this.share = share;
        this.destDir = destDir;
        this.user = user;
        this.password = password;
        this.workgroup = workgroup;
        this.file = file;
    }

    public OCopyFileToSmb(String host, String share, String destDir, String user, String password, String smbsecurity, String workgroup, String file, boolean partial) {
        this.host = host;
        this.share = share;
        this.destDir = destDir;
        this.user = user;
        this.password = password;
        this.smbsecurity = smbsecurity;
        this.workgroup = workgroup;
        this.file = file;
        this.partial = partial;
    }

    /**
     * Used when the runtime fills the input fields itself.
     */
    public OCopyFileToSmb() {
    }

    public void execute(IRuntimeEnvironment context) throws Exception {
        this.context = context;

        // trimToEmpty turns null into "", so the later checks never see null; smbsecurity is not
        // trimmed here, but getSecurity trims it.
        this.host = StringUtils.trimToEmpty(this.host);
        this.share = StringUtils.trimToEmpty(this.share);
        this.destDir = StringUtils.trimToEmpty(this.destDir);
        this.user = StringUtils.trimToEmpty(this.user);
        this.password = StringUtils.trimToEmpty(this.password);
        this.workgroup = StringUtils.trimToEmpty(this.workgroup);
        this.file = StringUtils.trimToEmpty(this.file);

        // Returning before the mount means there is nothing to unmount.
        if (StringUtils.isBlank(this.host)) {
            context.getLog().error("Host is empty");
            return;
        } else {

            if (this.targetDirPath == null) {
                this.targetDirPath = "";
            }
            // handleSource logs and returns null for a missing path; the second exists check also
            // covers a module resource path.
            final String src = this.handleSource(this.file);

            if (src == null || !this.exists(src)) {
                context.getLog().warn("Source does not exists: " + src);
                return;
            }

            // Only null or "" triggers this: a value of " " passes, and getSecurity then trims it
            // and falls back to ntlm without the warning.
            if (this.smbsecurity == null || this.smbsecurity.isEmpty()) {
                this.smbsecurity = CopyFileToSmb3.SECURITY.ntlm.name();
                context.getLog().warn("No security option was set. Defaulting to 'ntlm'.");
            }

            // A null result is handled inside the try, where finally then has nothing to unmount.
            this.mountDirFile = SmbClient.mount(
                    context.getInvocationInfo().getModuleInstance().getId(),
                    this.host,
                    this.share,
                    this.user,
                    this.password,
                    getSecurity().name(),
                    context.getLog());

            // The finally runs on every exit after the mount, including the early returns inside.
            try {
                if (this.mountDirFile == null) {
                    context.getLog().error("Mount dir file is null!");
                    return;
                }

                this.mountDir = this.mountDirFile.getAbsolutePath();
                // Without destDir the share's root is the target.
                this.targetDirPath = this.mountDir;

                // ensure target directory exists
                if (StringUtils.isNotEmpty(this.destDir)) {
                    // destDir is taken relative to the mount, so mount "/mnt/x" with destDir
                    // "in/fax" gives "/mnt/x/in/fax". An existing regular file there makes
                    // forceMkdir throw, which logs and returns, and finally still unmounts the
                    // share.
                    File targetPath = new File(this.mountDir, this.destDir);
                    if (!targetPath.exists() || !targetPath.isDirectory()) {
                        try {
                            FileUtils.forceMkdir(targetPath);
                        } catch (IOException e) {
                            context.getLog().error("Could not create target directory!" + e.getMessage(), e);
                            return;
                        }
                    }
                    this.targetDirPath = targetPath.getAbsolutePath();
                }

                // copy file
                try {
                    // The target is an existing directory, so OCopyFile appends "/" to it, and a
                    // directory source, already ending in "/", has its contents copied in.
                    final OCopyFile copy = new OCopyFile();
                    copy.source = src;
                    copy.destination = this.targetDirPath;
                    copy.forceOverwrite = true;
                    // These checks only choose the log message.
                    if (this.isFile(src)) {
                        context.getLog().debug("Copying file [" + src + "] to mounted target directory [" + this.targetDirPath + "]");
                    } else if (this.isDirectory(src)) {
                        context.getLog().debug("Copying directory [" + src + "] to mounted target directory [" + this.targetDirPath + "]");
                    }


                    copy.execute(context);

                    // A copy that rsync reports as failed leaves success false, with no error
                    // logged here.
                    if (copy.successful) {
                        context.getLog().debug("Copying was successful.");
                        this.success = true;

                        // rename Destination file according to partial parameter
                        if (partial && this.isFile(src)) {
                            final String moveSrc = new File(this.targetDirPath, FilenameUtils.getName(src)).getAbsolutePath();
                            final OMoveFile move = new OMoveFile();
                            move.source = moveSrc;
                            move.destination = moveSrc + ".partial";
                            move.forceOverwrite = false;
                            move.execute(context);

                            if (!move.successful) {
                                context.getLog().error("Error renaming file [" + moveSrc + "] to [" + moveSrc + ".partial]");
                            }
                        }
                    }
                } catch (IOException e) {
                    context.getLog().error("Copying of file failed: " + e.getMessage(), e);
                    return;
                }
            } finally {
                if (this.mountDirFile != null) {
                    SmbClient.unmount(this.mountDirFile, context.getLog());
                }
            }
        }
    }

    /**
     * Same resolution as OCopyFile.handleSource: the resource path, null when the path is missing,
     * or the path with "/" appended to directories.
     */
    private String handleSource(final String source) throws Exception {
        if (this.isModuleResource(source)) {
            context.getLog().debug("Source is a module resource");
            return this.getModuleResourcePath(source);
        } else if (!this.exists(source)) {
            context.getLog().error("Source does not exist");
            return null;
        } else {
            context.getLog().debug("Source is not a module resource");

            final String result;

            if (this.isDirectory(source)) {
                context.getLog().debug("Source is a directory");

                if (source.endsWith("/")) {
                    result = source;
                } else {
                    result = source + "/";
                }
            } else {
                context.getLog().debug("Source is a file");
                result = source;
            }

            return result;
        }
    }

    private boolean isModuleResource(String file) {
        return (this.context.findResourceFile(file) != null);
    }

    /**
     * Each check runs a root shell test through a new Cutie, and exit status 0 means true.
     */
    private boolean exists(String fileOrDir) throws Exception {
        final Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("( [ -f '%s' ] || [ -d '%s' ] )", escapeQuotes(fileOrDir), escapeQuotes(fileOrDir));
        cutie.execute(this.context);

        return cutie.resultCode == 0;
    }

    private boolean isDirectory(String file) throws Exception {
        final Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("[ -d '%s' ]", escapeQuotes(file));
        cutie.execute(this.context);

        return (cutie.resultCode == 0);
    }

    private boolean isFile(String file) throws Exception {
        final Cutie cutie = new Cutie();
        cutie.executeAsRoot = true;
        cutie.command = String.format("[ -f '%s' ]", escapeQuotes(file));
        cutie.execute(this.context);

        return (cutie.resultCode == 0);
    }

    private String getModuleResourcePath(String file) {
        return this.context.findResourceFile(file).getAbsolutePath();
    }

    // keeps the value a single single-quoted shell argument
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "'\\''");
    }

    /**
     * Maps received string to {@link CopyFileToSmb3.SECURITY}.
     * In case of missing match with any of the security options: ntlm is default.
     */
    private CopyFileToSmb3.SECURITY getSecurity() {
        // Matching ignores case and surrounding spaces, so "NTLM " selects ntlm; smbsecurity must
        // be non-null, which execute ensures first.
        final String toLower = this.smbsecurity.trim().toLowerCase();
        for (CopyFileToSmb3.SECURITY sec : CopyFileToSmb3.SECURITY.values()) {
            final String enumAsString = sec.name().trim().toLowerCase();
            if (enumAsString.equals(toLower)) {
                context.getLog().debug("Authentication protocol: " + enumAsString);
                return sec;
            }
        }

        // Unmatched values fall back to ntlm without a log entry.
        return CopyFileToSmb3.SECURITY.ntlm;
    }
}
