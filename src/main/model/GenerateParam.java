// Generates the Java code of the EMF model param (param.genmodel, param.ecore) without Eclipse.
// Usage: java -cp <EMF codegen classpath> GenerateParam.java <genmodel file> <output folder>
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.emf.codegen.ecore.generator.Generator;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenBaseGeneratorAdapter;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenModelGeneratorAdapterFactory;
import org.eclipse.emf.codegen.merge.java.JControlModel;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;

public class GenerateParam {
	public static void main(String[] args) throws Exception {
		// args[0] is the genmodel file and args[1] is the output folder, and both are made
		// canonical.
		File genModelFile = new File(args[0]).getCanonicalFile();
		File out = new File(args[1]).getCanonicalFile();
		// classes removed from the model must not survive in the output
		Path previous = out.toPath().resolve("param");
		if (Files.exists(previous)) {
			try (Stream<Path> files = Files.walk(previous)) {
				// Reverse path order visits files before their folders, because Files.delete fails
				// on a non-empty directory; any failure aborts the run through delete.
				files.sorted(Comparator.reverseOrder()).forEach(GenerateParam::delete);
			}
		}
		out.mkdirs();
		// Touching eClass() initializes and registers the Ecore and GenModel packages before the
		// genmodel is loaded.
		EcorePackage.eINSTANCE.eClass();
		GenModelPackage.eINSTANCE.eClass();
		ResourceSet rs = new ResourceSetImpl();
		// The "*" key sends every extension, .genmodel and the referenced .ecore alike, to the
		// Ecore XMI factory.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new EcoreResourceFactoryImpl());
		Resource r = rs.getResource(URI.createFileURI(genModelFile.getPath()), true);
		GenModel genModel = (GenModel) r.getContents().get(0);
		genModel.reconcile();
		// The model directory is a platform path, and the mapping below points its "param-gen"
		// segment at the output folder.
		genModel.setModelDirectory("/param-gen");
		EcorePlugin.getPlatformResourceMap().put("param-gen", URI.createFileURI(out.getPath() + "/"));
		// Errors stop the run with exit code 1 before any file is written.
		Diagnostic diag = genModel.diagnose();
		if (diag.getSeverity() == Diagnostic.ERROR) {
			System.err.println(diag);
			System.exit(1);
		}
		genModel.setCanGenerate(true);
		Generator generator = new Generator() {
			@Override
			public JControlModel getJControlModel() {
				// A new JControlModel that is never given merge rules.
				return new JControlModel();
			}
		};
		// Registers the GenModel adapter factory by namespace URI so that generate finds adapters
		// without the Eclipse plug-in registry.
		generator.getAdapterFactoryDescriptorRegistry().addDescriptor(GenModelPackage.eNS_URI, GenModelGeneratorAdapterFactory.DESCRIPTOR);
		generator.setInput(genModel);
		// MODEL_PROJECT_TYPE writes only the model code.
		Diagnostic d = generator.generate(genModel, GenBaseGeneratorAdapter.MODEL_PROJECT_TYPE, new BasicMonitor());
		if (d.getSeverity() == Diagnostic.ERROR) {
			System.err.println(d);
			System.exit(1);
		}
		System.out.println("param model generated into " + out);
	}

	private static void delete(Path path) {
		try {
			Files.delete(path);
		} catch (IOException e) {
			// Wrapped because the forEach method reference above cannot throw a checked
			// IOException.
			throw new RuntimeException(e);
		}
	}
}
