/*
 * Rewrites class bytecode through the pre-8 Transform API. It copies every jar and directory input
 * to the output location Gradle assigns, passing class entries through AlibabacloudRumClassAdapter
 * and copying other entries unchanged. transformFun clears old outputs on full runs, builds a
 * class loader from the inputs, then walks the jars and directories. In incremental runs only
 * entries marked added, changed or removed are touched. Both paths share handleBytes, which relies
 * on classLoader having been set first.
 */
package com.tordenix.rum.android.plugin.agplegacy;

import com.tordenix.rum.android.plugin.asm.AlibabacloudRumClassAdapter;
import com.tordenix.rum.android.plugin.common.AlibabacloudClassNameAnalytics;
import com.tordenix.rum.android.plugin.extension.AlibabacloudRumExtension;
import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class AlibabacloudRumLegacyTransform extends Transform {
    private final Project project;
    /**
     * Assigned at the start of each transformFun call and handed to ExtendClassWriter in
     * handleBytes; before that assignment it is null.
     */
    protected ClassLoader classLoader;
    /**
     * Epoch timestamp stamped on every output jar entry, so rebuilt jars differ only when entry
     * contents differ.
     */
    private static final FileTime ZERO = FileTime.fromMillis(0);

    public AlibabacloudRumLegacyTransform(Project project) {
        this.project = project;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        //需要处理的数据类型，有两种枚举类型
        // CLASSES 代表处理的java的class文件，RESOURCES代表要处理java的资源
        return null;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return null;
    }


    @Override
    public boolean isIncremental() {
        // Declaring incremental support lets the build pass per-file statuses; a run that arrives
        // as non-incremental still rebuilds every output.
        return true;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        AlibabacloudRumExtension alibabacloudRumExtension = (AlibabacloudRumExtension) project.getExtensions().getByName("AlibabacloudRumExt");
        transformFun(transformInvocation.getContext(), transformInvocation.getInputs(), transformInvocation.getReferencedInputs(), transformInvocation.getOutputProvider(), transformInvocation.isIncremental());
    }

    private void transformFun(Context context, Collection<TransformInput> inputs, Collection<TransformInput> referenceInputs, TransformOutputProvider outputProvider, boolean isIncremental) throws TransformException, InterruptedException, IOException {
        // Without incremental data, old outputs cannot be matched to inputs, so all of them are
        // removed and rewritten below.
        if (!isIncremental) {
            //如果不是增量更新，删除所有已有的输出
            outputProvider.deleteAll();
        }
       // Must happen before any input is processed, because handleBytes passes this loader on;
       // both consumed and referenced inputs are given to it.
       classLoader = ClassLoaderHelper.getClassLoader(inputs, referenceInputs, project);


        //根据类的输入路径，输出路径拷贝文件，在拷贝的过程中处理class字节码
        for (TransformInput input : inputs) {
            Collection<JarInput> jarInputs = input.getJarInputs();
            for (JarInput jarInput : jarInputs) {
                processJarFile(jarInput, outputProvider, isIncremental);
            }

            Collection<DirectoryInput> directoryInputs = input.getDirectoryInputs();
            for (DirectoryInput directoryInput : directoryInputs) {
                processDirectoryFile(directoryInput, outputProvider, isIncremental);
            }
        }
    }

    /**
     * The output location is keyed on the jar's absolute path, so a REMOVED status looks up the
     * same location an earlier run wrote to.
     */
    private void processJarFile(JarInput jarInput, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException {
        File file = jarInput.getFile();
        File outFile = outputProvider.getContentLocation(jarInput.getFile().getAbsolutePath(),
                jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
        if (isIncremental) {
            switch (jarInput.getStatus()) {
                case ADDED:
                case CHANGED:
                    modifyJar(file, outFile);
                    break;
                case REMOVED:
                    //文件被删除
                    if (outFile.exists()) {
                        FileUtils.forceDelete(outFile);
                    }
                    break;
                // NOTCHANGED leaves the existing output jar as it is.
                default:
                    break;
            }
        } else {
            modifyJar(file, outFile);
        }

    }

    /**
     * Streams every entry of inputJar, in its original order, into a newly written outputJar. A
     * null or zero-length input produces no output file.
     */
    private void modifyJar(File inputJar, File outputJar) throws IOException {
        if (inputJar == null || inputJar.length() == 0) {
            return;
        }
        ZipFile inputZip = new ZipFile(inputJar);
        ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(outputJar.toPath())));

        Enumeration<? extends ZipEntry> inEntries = inputZip.entries();
        while (inEntries.hasMoreElements()) {
            ZipEntry zipEntry = inEntries.nextElement();
            InputStream originalFile = new BufferedInputStream(inputZip.getInputStream(zipEntry));
            ZipEntry outEntry = new ZipEntry(zipEntry.getName());
            byte[] newEntryContent;

            //开始修改class文件
            if (!AlibabacloudClassNameAnalytics.isClass(outEntry.getName().replace("/", "."))) {
                newEntryContent = IOUtils.toByteArray(originalFile);
            } else {
                // 获取到当前的Class字节码
                newEntryContent = handleBytes(originalFile);
            }

            // Entries are written STORED, and ZipOutputStream needs the CRC, size and compressed
            // size set before putNextEntry in that mode; a 1200-byte class gets both sizes as 1200
            // and a CRC over exactly those bytes.
            CRC32 crc32 = new CRC32();
            crc32.update(newEntryContent);
            outEntry.setCrc(crc32.getValue());
            outEntry.setMethod(ZipEntry.STORED);
            outEntry.setSize(newEntryContent.length);
            outEntry.setCompressedSize(newEntryContent.length);
            outEntry.setLastAccessTime(ZERO);
            outEntry.setLastModifiedTime(ZERO);
            outEntry.setCreationTime(ZERO);
            outputStream.putNextEntry(outEntry);
            outputStream.write(newEntryContent);
            outputStream.closeEntry();

        }
        outputStream.flush();
        outputStream.close();

    }


    /**
     * Creates the output directory first, then applies per-file statuses in incremental mode or
     * mirrors the whole tree through modifyDir.
     */
    private void processDirectoryFile(DirectoryInput directoryInput, TransformOutputProvider outputProvider, boolean isIncremental) throws IOException {

        File outFile = outputProvider.getContentLocation(
                directoryInput.getName(),
                directoryInput.getContentTypes(),
                directoryInput.getScopes(),
                Format.DIRECTORY);
        FileUtils.forceMkdir(outFile);

        if (isIncremental) {
            String srcDirPath = directoryInput.getFile().getAbsolutePath();
            String outDirPath = outFile.getAbsolutePath();
            for (Map.Entry<File, Status> changeFile : directoryInput.getChangedFiles().entrySet()) {
                Status status = changeFile.getValue();
                File inputFile = changeFile.getKey();
                // Swaps the input root for the output root, so /in/classes/a/B.class with output
                // root /out/x becomes /out/x/a/B.class.
                String outFilePath = inputFile.getAbsolutePath().replace(srcDirPath, outDirPath);
                File outNewFile = new File(outFilePath);

                switch (status) {
                    case ADDED:
                    case CHANGED:
                        try {
                            // If touch fails, the parent directories are created instead;
                            // modifyFile touches the file again before it writes.
                            FileUtils.touch(outNewFile);
                        } catch (IOException e) {
                            com.google.common.io.Files.createParentDirs(outNewFile);
                        }
                        modifyFile(inputFile, outNewFile, srcDirPath);
                        break;
                    case REMOVED:
                        if (outNewFile.exists()) {
                            outNewFile.delete();
                        }
                        break;
                    default:
                        break;

                }
            }

        } else {
            modifyDir(directoryInput.getFile(), outFile);
        }


    }

    /**
     * Picks the rewrite or copy path from the file's path relative to srcBaseDir, written as a
     * dotted name: with base /in/classes, /in/classes/a/B.class is checked as a.B.class. The
     * trailing separator is appended first so that stripping the base leaves no leading separator,
     * which would otherwise turn into a leading dot.
     */
    private void modifyFile(File inputFile, File outFile, String srcBaseDir) throws IOException {
        if (!srcBaseDir.endsWith(File.separator)) {
            srcBaseDir = srcBaseDir + File.separator;
        }

        if (AlibabacloudClassNameAnalytics.isClass(inputFile.getAbsolutePath()
                .replace(srcBaseDir, "")
                .replace(File.separator, "."))) {
            FileUtils.touch(outFile);
            InputStream inputStream = new FileInputStream(inputFile);
            byte[] bytes = handleBytes(inputStream);
            FileOutputStream fileOutputStream = new FileOutputStream(outFile);
            fileOutputStream.write(bytes);
            fileOutputStream.close();
            inputStream.close();
        } else if (inputFile.isFile()) {
            // 非class文件直接拷贝
            FileUtils.touch(outFile);
            FileUtils.copyFile(inputFile, outFile);
        }
    }

    /**
     * Sends every file under inputDir to the same relative path under outDir through modifyFile;
     * an input that is not a directory yields nothing.
     */
    private void modifyDir(File inputDir, File outDir) throws IOException {
        String inputDirPath = inputDir.getAbsolutePath();
        String outDirPath = outDir.getAbsolutePath();
        if (!inputDir.isDirectory()) {
            return;
        }
        for (File file : com.android.utils.FileUtils.getAllFiles(inputDir)) {
            String filePath = file.getAbsolutePath();
            File outputFile = new File(filePath.replace(inputDirPath, outDirPath));
            modifyFile(file, outputFile, inputDirPath);

        }
    }

    /**
     * Reads one class, runs it through AlibabacloudRumClassAdapter and returns the rewritten
     * bytes. COMPUTE_MAXS recomputes stack and local sizes after code is added, and SKIP_FRAMES
     * drops the original stack map frames instead of passing them on.
     */
    private byte[] handleBytes(InputStream inputStream) throws IOException {
        ClassReader classReader = new ClassReader(inputStream);
        ClassWriter classWriter = new ExtendClassWriter(classLoader, ClassWriter.COMPUTE_MAXS);
        ClassVisitor classVisitor = new AlibabacloudRumClassAdapter(classWriter);
        classReader.accept(classVisitor,  ClassReader.SKIP_FRAMES);
        return classWriter.toByteArray();
    }


}
