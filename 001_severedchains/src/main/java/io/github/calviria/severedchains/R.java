package io.github.calviria.severedchains;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int fundo = 0x7f010000;
        public static int fundo_icone = 0x7f010001;
        public static int ouro = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {}
        public static int orbe = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int abrindo = 0x7f050000;
        public static int atualizacao_atualizar = 0x7f050001;
        public static int atualizacao_baixando = 0x7f050002;
        public static int atualizacao_canal = 0x7f050003;
        public static int atualizacao_confirmar = 0x7f050004;
        public static int atualizacao_disponivel = 0x7f050005;
        public static int atualizacao_em_dia = 0x7f050006;
        public static int atualizacao_falhou = 0x7f050007;
        public static int atualizacao_hash = 0x7f050008;
        public static int atualizacao_instalada = 0x7f050009;
        public static int atualizacao_permitir = 0x7f05000a;
        public static int atualizacao_sem_conexao = 0x7f05000b;
        public static int atualizacao_verificando = 0x7f05000c;
        public static int atualizacao_verificar = 0x7f05000d;
        public static int atualizacao_versao = 0x7f05000e;
        public static int canal_estavel = 0x7f05000f;
        public static int canal_teste = 0x7f050010;
        public static int creditos = 0x7f050011;
        public static int creditos_build_android = 0x7f050012;
        public static int creditos_codigo = 0x7f050013;
        public static int creditos_e_colaboradores = 0x7f050014;
        public static int creditos_ffmpeg_descricao = 0x7f050015;
        public static int creditos_intro = 0x7f050016;
        public static int creditos_java_descricao = 0x7f050017;
        public static int creditos_java_licencas = 0x7f050018;
        public static int creditos_java_nao_instalado = 0x7f050019;
        public static int creditos_java_nome = 0x7f05001a;
        public static int creditos_licenca = 0x7f05001b;
        public static int creditos_lod_descricao = 0x7f05001c;
        public static int creditos_port_descricao = 0x7f05001d;
        public static int creditos_port_nome = 0x7f05001e;
        public static int creditos_site = 0x7f05001f;
        public static int creditos_titulo = 0x7f050020;
        public static int creditos_ver_licenca = 0x7f050021;
        public static int diag_gles_ajuda = 0x7f050022;
        public static int diag_gles_desligado = 0x7f050023;
        public static int diag_gles_ligado = 0x7f050024;
        public static int diag_jogo = 0x7f050025;
        public static int diag_limpar_log = 0x7f050026;
        public static int diag_m1 = 0x7f050027;
        public static int diag_m2 = 0x7f050028;
        public static int diag_m3a = 0x7f050029;
        public static int diag_status = 0x7f05002a;
        public static int diagnostico = 0x7f05002b;
        public static int disco_copiando = 0x7f05002c;
        public static int disco_copiando_de = 0x7f05002d;
        public static int disco_faltando = 0x7f05002e;
        public static int disco_n = 0x7f05002f;
        public static int disco_pronto = 0x7f050030;
        public static int discos_contagem = 0x7f050031;
        public static int discos_resumo = 0x7f050032;
        public static int discos_titulo = 0x7f050033;
        public static int erro_java = 0x7f050034;
        public static int falha_salvar = 0x7f050035;
        public static int fechar = 0x7f050036;
        public static int idioma = 0x7f050037;
        public static int idioma_sistema = 0x7f050038;
        public static int idioma_titulo = 0x7f050039;
        public static int importar_discos = 0x7f05003a;
        public static int jogar = 0x7f05003b;
        public static int jvm_erro_classe = 0x7f05003c;
        public static int jvm_erro_codigo = 0x7f05003d;
        public static int jvm_erro_criar = 0x7f05003e;
        public static int jvm_erro_dlopen = 0x7f05003f;
        public static int jvm_erro_ja_iniciada = 0x7f050040;
        public static int jvm_erro_log = 0x7f050041;
        public static int jvm_erro_simbolo = 0x7f050042;
        public static int jvm_erro_thread = 0x7f050043;
        public static int log_salvo = 0x7f050044;
        public static int m1_falha = 0x7f050045;
        public static int m1_falha_iniciar = 0x7f050046;
        public static int m1_iniciando = 0x7f050047;
        public static int m1_ja_rodou = 0x7f050048;
        public static int m1_rodando = 0x7f050049;
        public static int m1_terminou = 0x7f05004a;
        public static int m1_terminou_erro = 0x7f05004b;
        public static int m1_titulo = 0x7f05004c;
        public static int msg_conferindo = 0x7f05004d;
        public static int msg_copiando_disco = 0x7f05004e;
        public static int msg_erro_inesperado = 0x7f05004f;
        public static int msg_importar = 0x7f050050;
        public static int msg_nenhum_novo = 0x7f050051;
        public static int msg_primeira_extracao = 0x7f050052;
        public static int msg_pronto = 0x7f050053;
        public static int msg_sessao_com_erro = 0x7f050054;
        public static int msg_todos_prontos = 0x7f050055;
        public static int preparando_java = 0x7f050056;
        public static int recusa_chd = 0x7f050057;
        public static int recusa_espaco = 0x7f050058;
        public static int recusa_gravar = 0x7f050059;
        public static int recusa_incompleta = 0x7f05005a;
        public static int recusa_iso = 0x7f05005b;
        public static int recusa_leitura = 0x7f05005c;
        public static int recusa_nao_bin = 0x7f05005d;
        public static int recusa_nao_playstation = 0x7f05005e;
        public static int recusa_outro_disco = 0x7f05005f;
        public static int recusa_pbp = 0x7f050060;
        public static int recusa_pequeno = 0x7f050061;
        public static int recusa_seletor = 0x7f050062;
        public static int sair_confirmar = 0x7f050063;
        public static int sair_continuar = 0x7f050064;
        public static int sair_texto = 0x7f050065;
        public static int sair_titulo = 0x7f050066;
        public static int salvar_log = 0x7f050067;
        public static int subtitulo = 0x7f050068;
        public static int voltar = 0x7f050069;
    }

    public static final class plurals {
        private plurals() {}
        public static int msg_discos_importados = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 0x7f070000;
    }

    public static final class style {
        private style() {}
        public static int Tema_SC = 0x7f060000;
    }
}
