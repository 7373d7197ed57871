/*
 * Checks that ArticleService.deleteImageIfUnused removes an article's image file from disk only
 * once no article left in the accessory or hardware groups points at the same path.
 */
package param;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dressing.ui.stock.ArticleService;

/** The program's ArticleService working on articles of the param model. */
class ArticleImageServiceTest {

	private static final ParamFactory F = ParamFactory.eINSTANCE;

	@TempDir
	Path dir;

	/**
	 * Gives the article a fresh Image holding the path and returns the same article, typed as it
	 * was passed in, so it can be created and equipped in one expression.
	 */
	private static <T extends Article> T withImage(T article, String path) {
		article.setImage(F.createImage());
		article.getImage().setPath(path);
		return article;
	}

	@Test
	void imageIsDeletedOnlyWhenNoOtherArticleUsesIt() throws Exception {
		File image = Files.createFile(dir.resolve("handle.png")).toFile();
		AccessoireGroup accessoires = F.createAccessoireGroup();
		QuincaillerieGroup quincailleries = F.createQuincaillerieGroup();
		Accessoire handle = withImage(F.createAccessoire(), image.getPath());
		Quincaillerie screw = withImage(F.createQuincaillerie(), image.getPath());
		accessoires.getAccessoires().add(handle);
		quincailleries.getQuincailleries().add(screw);

		// The screw still shares the path, so the file must survive this call.
		ArticleService.deleteImageIfUnused(handle, accessoires, quincailleries);
		assertTrue(image.exists());

		quincailleries.getQuincailleries().remove(screw);
		ArticleService.deleteImageIfUnused(handle, accessoires, quincailleries);
		assertFalse(image.exists());
	}
}
