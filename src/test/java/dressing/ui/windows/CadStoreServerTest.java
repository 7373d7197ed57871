package dressing.ui.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cadstore.CadStoreServer;

import dressing.util.UtilDTO;
import dressing.util.dto.TextureCombination;
import dressing.util.dto.TextureCombinationResponse;
import dressing.util.dto.TextureComboView;
import dressing.util.dto.TextureComboViewResponse;

import java.net.URL;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CAD store stand-in, read through the program's UtilDTO as ImportMaterialWindow reads the real store. */
class CadStoreServerTest {

	static CadStoreServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new CadStoreServer(Paths.get("stubs/cadstore/data"));
		server.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void summaryGroupsAndFilterAnswersOnlyTheMatchingCombinations() throws Exception {
		TextureComboViewResponse summary = UtilDTO.parseUrlResposne(
				new URL(server.getBaseUrl() + "/texture-combinations/summary"), TextureComboViewResponse.class);
		TextureComboView oakOnMdf = summary.stream()
				.filter(v -> "Egger".equals(v.comboSource) && "Bois".equals(v.comboType) && v.comboSupportId == 1L)
				.findFirst().orElseThrow();
		assertEquals(2L, oakOnMdf.getComboCount());

		TextureCombinationResponse combos = UtilDTO.parseUrlResposne(new URL(server.getBaseUrl()
				+ "/texture-combinations/filter?supportId=1&textureType=Bois&textureSource=Egger"), TextureCombinationResponse.class);
		List<Long> ids = combos.stream().map(TextureCombination::getId).sorted().collect(Collectors.toList());
		// 103 is the same texture and source on another support, 104 another source on the same support
		assertEquals(List.of(101L, 102L), ids);
		assertEquals(server.getBaseUrl() + "/images/chene_naturel.png", combos.get(0).getTexture().getImage().getRowUrl());
	}
}
